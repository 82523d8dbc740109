/*
 * Runs block with the latest value sent on the returned channel, but only after debounceMillis
 * pass with no newer value.
 */
package app.tiles

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

fun CoroutineScope.launchCollect(
    debounceMillis: Long,
    block: (Any?) -> Unit
): SendChannel<Any?> {
    // Conflation keeps only the newest unread value, so sends never suspend and older values are
    // replaced before the debounce sees them.
    val channel = Channel<Any?>(Channel.CONFLATED)

    val flow = channel.consumeAsFlow()
        .debounce(debounceMillis)

    launch {
        flow.collect { value ->
            block(value)
        }
    }

    return channel
}
