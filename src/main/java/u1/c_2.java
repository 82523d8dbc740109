/*
 * b takes an e_2 with a Function1, and e takes a g_2 with a Function2.
 */
package u1;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public interface c_2 {
   void b(e_2 entry, Function1 handler);

   void e(g_2 entry, Function2 handler);
}
