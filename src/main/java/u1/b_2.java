/*
 * Wraps a millisecond delay in a_2 and passes its b() result, together with completion, to
 * receiver.b.
 */
package u1;

public abstract class b_2 {
   public static final void a(c_2 receiver, long timeMillis, b1.l_2 completion) {
      receiver.b(new a_2(timeMillis).b(), completion);
   }
}
