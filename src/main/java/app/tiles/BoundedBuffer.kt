/*
 * FIFO queue that silently drops offered values once it holds capacity items; poll throws when
 * empty.
 */
package app.tiles

class BoundedBuffer(
    private val capacity: Int = 100
) {
    private val items = ArrayDeque<Any?>()

    fun poll(): Any? {
        return items.removeFirst()
    }

    fun size(): Int = items.size

    fun offer(value: Any?) {
        if (size() < capacity) {
            items.add(value)
        }
    }
}
