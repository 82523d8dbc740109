package u1;

import b1.p_2;

/**
 * Two registration calls: b accepts e_2 entries, e accepts g_2 entries.
 */
public interface c_2 {
   void b(e_2 entry, b1.l_2 handler);

   void e(g_2 entry, p_2 handler);
}
