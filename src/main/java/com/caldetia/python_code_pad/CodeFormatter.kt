/*
 * Formats Python source on one background thread and sends the formatted result to the event
 * handler's eventSink on the main thread. init() can create the Python-side formatter object ahead
 * of time, and formatCode creates it on first use otherwise. Because the formatter is only read or
 * written inside executor tasks, creating it lazily needs no locking. formatCode returns nothing
 * itself; a result reaches the sink only when onFormatResult is called.
 */
package com.caldetia.python_code_pad

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import java.util.concurrent.Executors

class CodeFormatter(private val eventHandler: EventHandler) {
    private val executor = Executors.newSingleThreadExecutor()

    private var formatter: PyObject? = null

    fun init() {
        executor.submit {
            ensureInitialized()
        }
    }

    private fun ensureInitialized() {
        if (formatter == null) {
            val py = Python.getInstance()
            try {
                val formatters = py.getModule("__xxformatter")
                // The formatter object is built with this instance as its argument, and
                // onFormatResult is the method that forwards results to the sink.
                formatter = formatters.callAttr("CodeFormatter", this)
            } catch (e: Exception) {
                Log.d("FORMATTER", "Exception:$e")
            }
        }
    }

    fun formatCode(code: String) {
        executor.submit {
            ensureInitialized()
            formatter?.callAttr("format_code", code)
        }
    }

    fun onFormatResult(result: String) {
        // Posting to the main looper means the sink is always called on the main thread, whatever
        // thread calls this method.
        Handler(Looper.getMainLooper()).post {
            eventHandler.eventSink?.success(result)
        }
    }

}
