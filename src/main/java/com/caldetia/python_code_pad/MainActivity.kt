/*
 * Connects the Flutter screens to Python tasks through one method channel and six event channels.
 * Python is started first, then each event channel gets its own EventHandler, which is registered
 * as that channel's stream handler and handed to the tasks that report on it. The run, module and
 * debug tasks share the stderr and runStatus handlers, and only the debug task gets the stdout
 * handler. Calls on python_code_pad/python are sent by method name to a task, and most of them are
 * answered with null as soon as the task call returns.
 */
package com.caldetia.python_code_pad

import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

/** Joins the tasks to the Flutter screens: calls on python_code_pad/python, events on the other channels. */
class MainActivity : FlutterActivity() {

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Python is started at most once for the process, so later engine setups reuse the
        // instance that is already running.
        if (!Python.isStarted()) {
            Python.start(AndroidPlatform(this))
        }
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // Each call makes a new EventHandler, registers it for python_code_pad/<name> and returns
        // it, so events("lint") both wires the channel and gives the Linter its sink.
        fun events(name: String) = EventHandler().also {
            EventChannel(messenger, "python_code_pad/$name").setStreamHandler(it)
        }
        val stdout = events("stdout")
        val stderr = events("stderr")
        val runStatus = events("runStatus")
        // Each task gets its own AtomicBoolean, so a stop that sets one task's flag leaves the
        // other tasks' flags unchanged.
        val runPythonTask = RunPythonTask(application).apply {
            stopCodeRun = AtomicBoolean(); stdErrHandler = stderr; runStatusHandler = runStatus
        }
        val runModuleTask = RunModuleTask(application).apply {
            stopCodeRun = AtomicBoolean(); stdErrHandler = stderr; runStatusHandler = runStatus
        }
        val debugPythonTask = DebugPythonTask(application).apply {
            stopCodeRun = AtomicBoolean(); stdOutHandler = stdout; stdErrHandler = stderr; runStatusHandler = runStatus
        }
        val replTask = ReplTask(application).apply { stopCodeRun = AtomicBoolean(); replExitHandler = events("replExit") }
        val packageImporterTask = PackageImporterTask(application)
        val refactoringsTask = RefactoringsTask()
        val linter = Linter(events("lint"))
        val codeFormatter = CodeFormatter(events("format"))

        val channel = MethodChannel(messenger, "python_code_pad/python")
        channel.setMethodCallHandler { call, result ->
            fun text(name: String): String = call.argument(name)!!
            fun number(name: String): Int = call.argument(name)!!
            // Only checkStatus and importPackage answer by themselves, and importPackage is handed
            // the result to answer later; unknown methods get notImplemented, and every other
            // branch falls through to the null reply below.
            when (call.method) {
                "runCode" -> runPythonTask.apply { code = text("code") }.run()
                "stopCode" -> runPythonTask.stop()
                "checkStatus" -> return@setMethodCallHandler result.success(runPythonTask.checkStatus())
                "runModule" -> runModuleTask.apply { path = text("path") }.run()
                "stopModule" -> runModuleTask.stop()
                "checkModuleStatus" -> runModuleTask.checkStatus()
                "debug" -> debugPythonTask.run(text("file"))
                "stopDebug" -> debugPythonTask.stop()
                "runRepl" -> replTask.run()
                "importPackage" -> return@setMethodCallHandler packageImporterTask.importPackage(text("path"), result)
                "addAllToPath" -> packageImporterTask.addAllToPath(text("paths"))
                "removeFromPath" -> packageImporterTask.removeFromPath(text("path"))
                "getCompletions" -> refactoringsTask.getCompletions(text("code"), text("projectPath"),
                    number("line"), number("column"), text("editorId"), channel)
                "getReferences" -> refactoringsTask.getReferences(text("code"), text("projectPath"),
                    number("line"), number("column"), channel)
                "search" -> refactoringsTask.search(text("code"), call.argument("projectPath"), text("searchTerm"), channel)
                "getSymbols" -> refactoringsTask.getSymbols(text("requestId"), text("code"), call.argument("projectPath"), channel)
                "quickHelp" -> refactoringsTask.quickHelp(text("code"), text("projectPath"),
                    number("line"), number("column"), channel)
                "runLinter" -> linter.runLinter(text("code"), text("editorId"))
                "formatCode" -> codeFormatter.formatCode(text("code"))
                else -> return@setMethodCallHandler result.notImplemented()
            }
            // The reply carries no value, so output, status and callbacks reach Dart only through
            // the event channels and invokeMethod.
            result.success(null)
        }
        // The formatter and refactorings are set up last, after every channel already has its
        // handler.
        codeFormatter.init()
        refactoringsTask.init()
    }
}
