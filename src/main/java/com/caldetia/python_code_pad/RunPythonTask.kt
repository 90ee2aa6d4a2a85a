/*
 * Runs a Python source string on one background thread through a runner built from the
 * __xxcode_runner module, which receives this ViewModel. Each run sends an empty status at the
 * start and DONE at the end to runStatusHandler, then clears code on the main thread. Python
 * exceptions are sent to stdErrHandler as text. stopCodeRun is read through stop_code_run and must
 * be assigned before run, stop or on_done is called.
 */
package com.caldetia.python_code_pad

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import com.chaquo.python.PyException
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicBoolean

class RunPythonTask(app: Application) : AndroidViewModel(app) {

    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var runner: PyObject? = null
    private var future: Future<*>? = null
    lateinit var stopCodeRun : AtomicBoolean
    var stdErrHandler: EventHandler? = null
    var runStatusHandler: EventHandler? = null
    var code: String = ""

    private fun ensureRunnerInitialized() {
        if (runner == null) {
            val module = Python.getInstance().getModule("__xxcode_runner")
            runner = module.callAttr("CodeRunner", this)
        }
    }

    /**
     * Runs the check synchronously on the caller's thread and returns false instead of throwing
     * when any exception occurs.
     */
    fun checkStatus() : Boolean {
        ensureRunnerInitialized()
        try {
            runner?.callAttr("status_check")
            return true
        } catch (_: Exception) {
            return false
        }
    }

    fun on_done() {
        Handler(Looper.getMainLooper()).post {
            stopCodeRun.set(true)
            code = ""
            runStatusHandler?.eventSink?.success("DONE")
        }
    }

    fun stop_code_run() : Boolean {
        return stopCodeRun.get()
    }

    fun on_error(msg: String) {
        Handler(Looper.getMainLooper()).post {
            stdErrHandler?.eventSink?.success(msg)
        }
    }

    fun run() {
        if (future != null && future?.isDone != true) {
            stopCodeRun.set(true)
            future?.cancel(true)
        }
        runStatusHandler?.eventSink?.success("")
        ensureRunnerInitialized()
        // The source is copied before submit because code is cleared on the main thread after each
        // run, which could otherwise empty the source of a run still waiting in the queue.
        val source = code
        future = executor.submit {
            stopCodeRun.set(false)
            try {
                runner?.callAttr("run_code", source)
            }
            catch (ex: PyException) {
                Handler(Looper.getMainLooper()).post {
                    stdErrHandler?.eventSink?.success(ex.message)
                }
            }
            finally {
                stopCodeRun.set(true)
                Handler(Looper.getMainLooper()).post {
                    code = ""
                    runStatusHandler?.eventSink?.success("DONE")
                }
            }
        }
    }

    fun stop() {
        stopCodeRun.set(true)
        stdErrHandler?.eventSink?.success("Program terminated.")
        // Clearing future stops the next run from cancelling this task again, but the next run
        // still queues behind it if it has not finished.
        future?.cancel(true)
        future = null
    }
}
