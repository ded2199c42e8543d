package com.dorvitia.parlantia

import org.json.JSONObject

/** Hands download progress to the one listener that the screen sets; with none, it is dropped. */
object Progress {
    /**
     * Set on the UI thread and read from download threads.
     */
    @Volatile
    var listener: ((JSONObject) -> Unit)? = null

    fun publish(message: JSONObject) {
        listener?.invoke(message)
    }
}
