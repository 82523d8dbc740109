package u1;

import m1.Z_2;

/**
 * Declares only methods; values are untyped Object, and getContext returns a T0.g_2.
 */
public interface k_2 {
   void c(Z_2 handle);

   boolean d(Object first, Object second);

   void f(Object value);

   T0.g_2 getContext();
}
