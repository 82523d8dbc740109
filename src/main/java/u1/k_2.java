package u1;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.DisposableHandle;

/**
 * Declares only methods; values are untyped Object, and getContext returns a CoroutineContext.
 */
public interface k_2 {
   void c(DisposableHandle handle);

   boolean d(Object first, Object second);

   void f(Object value);

   CoroutineContext getContext();
}
