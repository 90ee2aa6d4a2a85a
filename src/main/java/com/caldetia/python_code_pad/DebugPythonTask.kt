/*
 * Runs a Python file through a "Debugger" object on a single background thread. Standard output,
 * errors and run status go to three optional event handlers, always posted on the main thread. The
 * shared stopCodeRun flag is set by run, stop and on_done, and is read through stop_code_run.
 * stopCodeRun must be assigned before run or stop is called. Only the latest run's Future is kept.
 */
package com.caldetia.python_code_pad

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import com.chaquo.python.PyException
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

class DebugPythonTask(app: Application) : AndroidViewModel(app) {

    private val executor = Executors.newSingleThreadExecutor()

    var stdOutHandler: EventHandler? = null
    var stdErrHandler: EventHandler? = null
    var runStatusHandler: EventHandler? = null

    private var runner: PyObject? = null
    private var future: Future<*>? = null

    /**
     * lateinit: run, stop and stop_code_run throw UninitializedPropertyAccessException if nothing
     * has been assigned.
     */
    lateinit var stopCodeRun: AtomicBoolean

    /**
     * This runs on the thread that calls run, not on the executor, so a failure while creating the
     * object is thrown from run itself.
     */
    private fun ensureRunnerInitialized() {
        if (runner == null) {
            val py = Python.getInstance()
            val debugger = py.getModule("__xxdebugger")
            runner = debugger.callAttr("Debugger", this)
        }
    }

    fun run(file: String) {
        // An unfinished earlier run is flagged and interrupted. The single-thread executor still
        // queues the new task behind it until it returns.
        future?.let {
            if (!it.isDone) {
                stopCodeRun.set(true)
                it.cancel(true)
            }
        }
        // An empty status marks the start of a run, and "DONE" marks its end.
        runStatusHandler?.eventSink?.success("")
        ensureRunnerInitialized()
        future = executor.submit {
            // The flag is cleared only once the previous run has ended, so the new run starts
            // in the not-stopped state.
            stopCodeRun.set(false)
            try {
                runner?.callAttr("debug", file)
            } catch (ex: PyException) {
                Handler(Looper.getMainLooper()).post {
                    stdErrHandler?.eventSink?.success(ex.message)
                }
            } finally {
                stopCodeRun.set(true)
                Handler(Looper.getMainLooper()).post {
                    runStatusHandler?.eventSink?.success("DONE")
                }
            }
        }
    }

    fun stop() {

        stopCodeRun.set(true)

        future?.cancel(true)
        future = null
    }

    fun on_stdout(msg: String) {
        Handler(Looper.getMainLooper()).post {
            stdOutHandler?.eventSink?.success(msg)
        }
    }

    fun on_error(msg: String) {
        Handler(Looper.getMainLooper()).post {
            stdErrHandler?.eventSink?.success(msg)
        }
    }

    /**
     * If this is called, the run's finally block still posts "DONE" as well, so listeners can
     * receive it twice.
     */
    fun on_done() {
        Handler(Looper.getMainLooper()).post {
            stopCodeRun.set(true)
            runStatusHandler?.eventSink?.success("DONE")
        }
    }

    /**
     * Returns true when the current run has been asked to stop or has finished.
     */
    fun stop_code_run(): Boolean {
        return stopCodeRun.get()
    }

    fun log(msg: String) {

    }

}
