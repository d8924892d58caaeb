package app.brateren.hrms.tracking

import app.brateren.hrms.secure.SecureStore
import org.json.JSONArray
import org.json.JSONObject

/**
 * The offline fix queue: a bounded FIFO persisted as a single JSON array
 * under one key in the [SecureStore]. Holds at most [MAX_POINTS] fixes.
 */
class TrackStore(private val store: SecureStore) {

    /**
     * Each public method reads, changes and writes under this instance's lock, so concurrent add
     * and drop calls do not lose fixes.
     */
    @Synchronized
    fun add(fix: JSONObject) {
        val arr = read()
        arr.put(fix)
        // Bound the queue: drop oldest first.
        val bounded = if (arr.length() > MAX_POINTS) tail(arr, MAX_POINTS) else arr
        write(bounded)
    }

    @Synchronized
    fun peek(max: Int): JSONArray {
        val arr = read()
        if (arr.length() <= max) return arr
        val head = JSONArray()
        for (i in 0 until max) head.put(arr.get(i))
        return head
    }

    /** Drops the [count] oldest fixes. */
    @Synchronized
    fun drop(count: Int) {
        val arr = read()
        // A count of zero or less leaves the queue unchanged.
        if (count <= 0) return
        if (count >= arr.length()) {
            write(JSONArray())
            return
        }
        // For example, 10 fixes with drop(3) keeps 7, indices 3..9.
        write(tail(arr, arr.length() - count))
    }

    @Synchronized
    fun size(): Int = read().length()

    @Synchronized
    fun clear() = store.putBytes(NAME, null)

    private fun read(): JSONArray {
        val raw = store.getBytes(NAME) ?: return JSONArray()
        // Missing, unreadable or unparsable data reads as an empty queue, and the next write
        // replaces it.
        return runCatching { JSONArray(String(raw, Charsets.UTF_8)) }.getOrElse { JSONArray() }
    }

    private fun write(arr: JSONArray) = store.putBytes(NAME, arr.toString().toByteArray(Charsets.UTF_8))

    private fun tail(arr: JSONArray, keep: Int): JSONArray {
        val out = JSONArray()
        for (i in arr.length() - keep until arr.length()) out.put(arr.get(i))
        return out
    }

    companion object {
        const val MAX_POINTS = 5000
        const val NAME = "track_queue"
    }
}
