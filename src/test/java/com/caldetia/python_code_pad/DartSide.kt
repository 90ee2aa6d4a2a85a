/*
 * Plays the Dart side for tests against the stub Flutter classes. It builds a MainActivity with
 * Robolectric, listens on each of its event channels, and catches the app's invokeMethod calls
 * through the messenger's dartSide hook. Every answer, event and callback is kept as one "channel:
 * value" line in received. waitFor scans that list forward from its last match while running the
 * main looper, and play drives call and waitFor from a small text script.
 */
package com.caldetia.python_code_pad

import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.function.BiConsumer
import kotlin.system.exitProcess
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Plays the Dart screens. Keeps and prints each answer, event and call back: "CHANNEL: TEXT", a string quoted. */
class DartSide {
    val received = mutableListOf<String>()
    /**
     * This is the index just past the line waitFor last returned, so two waits for the same text
     * find two different lines instead of the same one twice.
     */
    private var matched = 0
    /**
     * setup() runs onCreate, which in the stub activity calls configureFlutterEngine, so every
     * channel handler is registered before the listen calls below.
     */
    private val messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .flutterEngine.dartExecutor.binaryMessenger

    init {
        // These names must match MainActivity's events() calls, because the stub messenger's
        // listen looks up a handler that has to exist.
        for (name in listOf("stdout", "stderr", "runStatus", "replExit", "lint", "format")) {
            messenger.listen("python_code_pad/$name") { receive(name, it) }
        }
        // The app's invokeMethod calls, such as completions or symbols, are recorded with the
        // method name in the place of the channel.
        messenger.dartSide = BiConsumer(::receive)
    }

    /**
     * Strings are JSON-quoted, so stdout text 42 plus a newline is kept as "42\n" with its quotes
     * and an escaped newline; other values use toString, for example [e2, ].
     */
    private fun receive(channel: String, value: Any?) = keep("$channel: ${if (value is String) JSONObject.quote(value) else value}")

    private fun keep(line: String) = System.err.println(line).also { received.add(line) }

    fun call(method: String, arguments: Map<String, Any?> = emptyMap()) =
        messenger.callMethod("python_code_pad/python", method, arguments, object : MethodChannel.Result {
            // A null success is kept as "runCode: null", so a test can wait on the method's own
            // name for its answer.
            override fun success(result: Any?) = receive(method, result)
            override fun notImplemented() = keep("$method: notImplemented")
        })

    /** Runs the main thread's posts until one on [channel] after the last one waited for holds [text]. */
    fun waitFor(channel: String, text: String): String {
        val deadline = System.currentTimeMillis() + 60_000
        while (System.currentTimeMillis() < deadline) {
            // This runs all work queued on the main looper, so posted callbacks land in received
            // before the scan.
            shadowOf(Looper.getMainLooper()).idle()
            // An empty text matches any line on the channel, because every string contains "".
            val index = (matched until received.size).find { received[it].startsWith("$channel: ") && text in received[it] }
            if (index != null) {
                matched = index + 1
                return received[index].removePrefix("$channel: ")
            }
            Thread.sleep(10)
        }
        throw AssertionError("no $text on $channel")
    }

    /** Plays calls, a line each: `METHOD {json arguments}` or `wait CHANNEL TEXT`. */
    fun play(lines: List<String>) {
        for (line in lines.map(String::trim).filter(String::isNotEmpty)) {
            // Appending "{}" gives a bare method its empty arguments: "runRepl" becomes
            // ["runRepl", "{}"], and "wait stdout (Pdb)" becomes ["wait", "stdout (Pdb)"].
            val (head, rest) = (line.split(" ", limit = 2) + "{}").take(2)
            if (head == "wait") {
                val (channel, text) = rest.split(" ", limit = 2)
                waitFor(channel, text)
            } else {
                val json = JSONObject(rest)
                // JSON null becomes a Kotlin null, matching the nullable projectPath that
                // MainActivity reads.
                call(head, json.keys().asSequence().associateWith { json.get(it).takeIf { v -> v != JSONObject.NULL } })
            }
        }
        // A final idle delivers whatever the last call posted.
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** The start (see README): plays the calls file named on the command line. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun play() = DartSide().play(File(System.getProperty("calls")).readLines())

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // The test reads the script path from the calls property, so it has to be set before
            // JUnitCore runs the class; the process exits with 1 on any failure.
            System.setProperty("calls", args[0])
            val result = JUnitCore().run(Example::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
