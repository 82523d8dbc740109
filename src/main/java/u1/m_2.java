/*
 * a and b forward a value or a Throwable to private helpers, which look up key G_2.c in the
 * continuation's context to choose how to resume.
 */
package u1;

import m1.G_2;

public abstract class m_2 {
   public static final void a(m1.m_2 continuation, Object value) {
      c(continuation, value);
   }

   public static final void b(m1.m_2 continuation, Throwable exception) {
      d(continuation, exception);
   }

   // Resumes through the element registered in the context when there is one, otherwise directly.
   private static final void c(m1.m_2 continuation, Object value) {
      G_2 element = (G_2)continuation.getContext().b(G_2.c);
      if (element != null) {
         continuation.e(element, value);
      } else {
         continuation.resumeWith(Q0.m_2.a(value));
      }

   }

   /**
    * Works like c for failures. With an element present, the exception goes to continuation.d.
    * Otherwise it is passed through Q0.n_2.a and then Q0.m_2.a before resumeWith.
    */
   private static final void d(m1.m_2 continuation, Throwable exception) {
      G_2 element = (G_2)continuation.getContext().b(G_2.c);
      if (element != null) {
         continuation.d(element, exception);
      } else {
         Q0.m_2.a_2 companion = Q0.m_2.b;
         continuation.resumeWith(Q0.m_2.a(Q0.n_2.a(exception)));
      }

   }
}
