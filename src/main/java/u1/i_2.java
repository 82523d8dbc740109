package u1;

import kotlin.jvm.functions.Function3;

/**
 * Common shape for e_2 and g_2: one Object from b() plus three Function3 getters.
 */
public interface i_2 {
   Function3 a();

   Object b();

   Function3 c();

   Function3 d();
}
