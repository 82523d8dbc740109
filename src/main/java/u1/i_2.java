package u1;

import b1.q_2;

/**
 * Common shape for e_2 and g_2: one Object from b() plus three q_2 getters.
 */
public interface i_2 {
   q_2 a();

   Object b();

   q_2 c();

   q_2 d();
}
