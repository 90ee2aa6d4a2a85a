/*
 * Runs lint checks by calling run_pylint in a Python module on one background thread, passing this
 * object along with the code and editor id. Results are forwarded through on_lint_result to the
 * event sink on the main thread. Exceptions here are not caught, so a failed check yields no
 * result.
 */
package com.caldetia.python_code_pad

import android.os.Handler
import android.os.Looper
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import java.util.concurrent.Executors

class Linter(private val eventHandler: EventHandler) {
    private val executor = Executors.newSingleThreadExecutor()

    private var linter: PyObject? = null

    private fun ensureInitialized() {
        if (linter == null) {
            val py = Python.getInstance()
            linter = py.getModule("__xxlint")
        }
    }

    fun runLinter(code: String, editorId: String) {
        executor.submit {
            ensureInitialized()
            linter?.callAttr("run_pylint", code, editorId, this)
        }
    }

    fun on_lint_result(result: String) {
        Handler(Looper.getMainLooper()).post {
            eventHandler.eventSink?.success(result)
        }
    }

}
