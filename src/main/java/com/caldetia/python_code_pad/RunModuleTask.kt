/*
 * Runs the Python file named by path on one background thread through a runner built from the
 * __xxmodule_runner module, which receives this ViewModel. Each run sends an empty status when it
 * starts and DONE to runStatusHandler when it ends. Python errors go to stdErrHandler. The shared
 * stopCodeRun flag asks running code to stop and must be assigned before run, stop or on_done is
 * called.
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

class RunModuleTask(app: Application) : AndroidViewModel(app) {

    /**
     * A single thread means a new run queues behind the one being cancelled instead of overlapping
     * it.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var runner: PyObject? = null
    private var future: Future<*>? = null
    lateinit var stopCodeRun : AtomicBoolean
    var stdErrHandler: EventHandler? = null
    var runStatusHandler: EventHandler? = null
    var path: String = ""

    private fun ensureRunnerInitialized() {
        if (runner == null) {
            val module = Python.getInstance().getModule("__xxmodule_runner")
            runner = module.callAttr("ModuleRunner", this)
        }
    }

    fun checkStatus() {
        ensureRunnerInitialized()
        // The check is queued on the same executor, so it waits behind any module that is still
        // running.
        executor.submit {
            runner?.callAttr("status_check")
        }
    }

    fun on_done() {
        stopCodeRun.set(true)
        Handler(Looper.getMainLooper()).post {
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
        // The flag is raised before cancelling so that code polling stop_code_run sees the request
        // even if the interrupt alone does not end it.
        if (future != null && future?.isDone != true) {
            stopCodeRun.set(true)
            future?.cancel(true)
        }
        runStatusHandler?.eventSink?.success("")
        ensureRunnerInitialized()
        future = executor.submit {
            // The flag is cleared inside the task rather than before submit, so the previous run
            // keeps reading true until it has finished.
            stopCodeRun.set(false)
            try {
                runner?.callAttr("run_module", path)
            }
            catch (ex: PyException) {
                Handler(Looper.getMainLooper()).post {
                    stdErrHandler?.eventSink?.success(ex.message)
                }
            }
            finally {
                stopCodeRun.set(true)
                Handler(Looper.getMainLooper()).post {
                    runStatusHandler?.eventSink?.success("DONE")
                }
            }
        }
    }

    fun stop() {
        stopCodeRun.set(true)
        stdErrHandler?.eventSink?.success("Program terminated.")
        future?.cancel(true)
        future = null
    }
}
