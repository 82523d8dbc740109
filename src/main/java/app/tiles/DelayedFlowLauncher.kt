/*
 * Runs block once per value sent on the returned channel, then waits delayMillis before taking the
 * next one.
 */
package app.tiles

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

fun CoroutineScope.launchDelayed(
    delayMillis: Long,
    block: () -> Unit
): SendChannel<Unit> {
    val channel = Channel<Unit>(1)

    val flow = channel.consumeAsFlow()

    launch {
        flow.collect {
            block()
            // Delaying after block keeps runs at least delayMillis apart, while the capacity-1
            // buffer holds one pending signal.
            delay(delayMillis)
        }
    }

    return channel
}
