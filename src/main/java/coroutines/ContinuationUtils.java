/*
 * Starts a suspended computation and routes any failure back to its completion. The first method
 * intercepts the given continuation and resumes it through k_2.c. The second builds the
 * continuation from block, receiver and completion, then resumes it through k_2.b with the
 * cancellation callback. If a throwable escapes either step, it goes to the completion's
 * resumeWith and is then rethrown.
 */
package coroutines;

import Q0.m_2;
import Q0.n_2;
import Q0.s_2;

import T0.d_2;

import b1.l_2;
import b1.p_2;

import r1.k_2;

public abstract class ContinuationUtils {

    /**
     * The failure is handed to the completion first and then rethrown unchecked, so the caller
     * still sees it.
     */
    private static final void startCoroutine$resumeWithException(d_2 $this$startCoroutine, Throwable e) {
        m_2.a_2 companion = m_2.b;
        $this$startCoroutine.resumeWith(m_2.a(n_2.a(e)));
        throw sneakyThrow(e);
    }

    public static final void startCoroutine(d_2 continuation, d_2 completion) {
        try {
            d_2 intercepted = U0.b_2.b(continuation);
            m_2.a_2 companion = m_2.b;
            k_2.c(intercepted, m_2.a(s_2.a), null, 2, null);
        } catch (Throwable e) {
            startCoroutine$resumeWithException(completion, e);
        }
    }

    public static final void startCoroutineWithReceiver(p_2 block, Object receiver, d_2 completion, l_2 onCancellation) {
        try {
            d_2 intercepted = U0.b_2.b(U0.b_2.a(block, receiver, completion));
            m_2.a_2 companion = m_2.b;
            k_2.b(intercepted, m_2.a(s_2.a), onCancellation);
        } catch (Throwable e) {
            startCoroutine$resumeWithException(completion, e);
        }
    }

    public static void startCoroutineWithReceiverDefault(p_2 block, Object receiver, d_2 completion, l_2 onCancellation, int mask, Object marker) {
        // Bit 4 of mask marks the fourth argument as omitted; for example, mask 4 replaces any
        // passed onCancellation with null.
        if ((mask & 4) != 0) {
            onCancellation = null;
        }
        startCoroutineWithReceiver(block, receiver, completion, onCancellation);
    }

    // rethrows the given throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
