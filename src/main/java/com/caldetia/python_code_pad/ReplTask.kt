/*
 * Runs an interactive Python session on one background thread through a runner built from the
 * __xxrepl module, which is handed this ViewModel. run starts a session only when none is active.
 * on_done then raises the shared stopCodeRun flag on the main thread and sends DONE to
 * replExitHandler. stopCodeRun must be assigned before run or on_done is called.
 */
package com.caldetia.python_code_pad

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

class ReplTask(app: Application) : AndroidViewModel(app) {
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var future: Future<*>? = null
    lateinit var stopCodeRun : AtomicBoolean
    private var repl: PyObject? = null
    var replExitHandler: EventHandler? = null

    private fun ensureRunnerInitialized() {
        if (repl == null) {
            val module = Python.getInstance().getModule("__xxrepl")
            repl = module.callAttr("ReplRunner", this)
        }
    }

    fun on_done() {
        Handler(Looper.getMainLooper()).post {
            stopCodeRun.set(true)
            replExitHandler?.eventSink?.success("DONE")
        }
    }

    fun stop_code_run() : Boolean {
        return stopCodeRun.get()
    }

    fun run() {
        ensureRunnerInitialized()
        // A call made while the previous session is still running is ignored, so no second session
        // is queued.
        if (future == null || future!!.isDone) {
            stopCodeRun.set(false)
            replExitHandler?.eventSink?.success("")
            future = executor.submit {
                repl?.callAttr("run_repl")
            }
        }
    }
}
