/*
 * Checks each MainActivity method end to end through a fresh DartSide for every test. System.out
 * is swapped for a buffer, so text that Python prints, which the stub's write sends to System.out,
 * can be checked in out. Before each call, System.in is set to that call's input, which is what
 * the program, pdb or the REPL reads. Run calls wait for DONE on runStatus, or for the replExit
 * event after runRepl. After each test, both original streams are restored.
 */
package com.caldetia.python_code_pad

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import kotlin.io.path.createTempDirectory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each job through MainActivity's channels, with Python's standard streams captured. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Property initialisers run in order, so the original streams are saved here before the next
     * line replaces System.out.
     */
    private val streams = System.out to System.`in`
    private val out = ByteArrayOutputStream().also { System.setOut(PrintStream(it, true)) }
    private val dir = createTempDirectory().toFile()
    private val dart = DartSide()

    @After
    fun restore() {
        System.setOut(streams.first)
        System.setIn(streams.second)
    }

    private fun file(name: String, text: String) = File(dir, name).apply { writeText(text) }.path

    /**
     * The "channel: " prefix is stripped, and string values stay JSON-quoted, for example
     * "\"DONE\"".
     */
    private fun events(channel: String) = dart.received.filter { it.startsWith("$channel: ") }.map { it.substringAfter(": ") }

    private fun call(method: String, vararg arguments: Pair<String, Any?>, input: String = "") {
        // stdin is replaced before the call because the task may read it as soon as it starts.
        System.setIn(ByteArrayInputStream(input.toByteArray()))
        dart.call(method, mapOf(*arguments))
    }

    private fun run(method: String, vararg arguments: Pair<String, Any?>, input: String = "") {
        call(method, *arguments, input = input)
        dart.waitFor(if (method == "runRepl") "replExit" else "runStatus", "DONE")
    }

    /**
     * This polls up to 3000 times 10 ms, about 30 s, and never fails by itself; the assertions
     * that follow it fail instead.
     */
    private fun waitForOutput(text: String) = repeat(3000) { if (text !in out.toString()) Thread.sleep(10) }

    @Test
    fun unknownMethodIsNotImplemented() {
        call("noSuchMethod")
        // An empty text takes the first answer recorded for the method, here the literal
        // notImplemented.
        assertEquals("notImplemented", dart.waitFor("noSuchMethod", ""))
    }

    @Test
    fun runCodePrintsAndSendsTheUsersTraceback() {
        run("runCode", "code" to "print(6*7)\n1/0")
        assertEquals("42\n", out.toString())
        // One run gives two status events, "" and then "DONE", each JSON-quoted.
        assertEquals(listOf("\"\"", "\"DONE\""), events("runStatus"))
        val error = events("stderr").single()
        assertTrue(error.contains("<code>\\\", line 2") && error.contains("ZeroDivisionError") && "__xx" !in error)
        run("runCode", "code" to "exit()\nprint('after exit')")
        // exit() ends the program without a second stderr event, so the count stays at 1 and the
        // later print never runs.
        assertTrue("after exit" !in out.toString() && events("stderr").size == 1)
    }

    @Test
    fun stopCodeEndsAnEndlessLoopWhileCheckStatusAnswers() {
        call("runCode", "code" to "print('started')\nwhile True: pass")
        waitForOutput("started")
        call("checkStatus")
        // checkStatus answers false while a program is looping, and true once stopCode has ended
        // it.
        assertEquals("false", dart.waitFor("checkStatus", ""))
        run("runCode", "code" to "print('next')\nwhile True: pass")
        waitForOutput("next")
        run("stopCode")
        assertEquals(listOf("\"Program terminated.\""), events("stderr"))
        call("checkStatus")
        assertEquals("true", dart.waitFor("checkStatus", ""))
    }

    @Test
    fun runModuleImportsASiblingAndRestoresThePath() {
        file("helper.py", "def greet():\n    print('hello from helper')\n")
        call("runModule", "path" to file("loop.py", "print('looping')\nwhile True: pass\n"))
        waitForOutput("looping")
        run("runModule", "path" to file("main.py", "import helper\nhelper.greet()\n"))
        run("checkModuleStatus")
        dart.waitFor("runStatus", "DONE")
        // Once the module has run, its folder is gone from sys.path, so this prints "on path
        // False".
        run("runCode", "code" to "import sys\nprint('on path', '$dir' in sys.path)")
        assertTrue(out.toString().contains("hello from helper") && out.toString().contains("on path False"))
    }

    @Test
    fun debugTakesCommandsAndStopDebugEndsARunningProgram() {
        // The debugger gets "continue", so the endless loop runs until stopDebug ends it.
        call("debug", "file" to file("loop.py", "def loop():\n    while True: pass\n\nloop()\n"), input = "continue\n")
        dart.waitFor("stdout", "(Pdb)")
        call("stopDebug")
        run("debug", "file" to file("debugged.py", "x = 21\nprint('printed', x)\n"), input = "next\np x * 2\ncontinue\n")
        dart.waitFor("runStatus", "DONE")
        val debugger = events("stdout").joinToString()
        // Debugger text comes as quoted stdout events; "42" is the value of p x * 2 with x = 21.
        assertTrue(debugger.contains("-> x = 21") && debugger.contains("(Pdb) ") && debugger.contains("\"42\""))
        assertTrue(out.toString().contains("printed 21"))
    }

    @Test
    fun replKeepsNamesAndGoesOnAfterAnError() {
        // The error on the first line does not end the REPL, and x keeps its value, so the prompt
        // line reads ">>> 42".
        run("runRepl", input = "1/0\nx = 6\nx * 7\n")
        assertTrue(out.toString().contains(">>> 42\n"))
    }

    @Test
    fun refactoringsCallBack() {
        val at = arrayOf("code" to "def foo():\n    \"\"\"Says foo.\"\"\"\n\nfoo()\n", "projectPath" to "", "line" to 4, "column" to 0)
        call("getCompletions", *at, "column" to 2, "editorId" to "e1")
        assertTrue(dart.waitFor("completions", "[e1, ").contains("{\"name\": \"foo\", \"complete\": \"o\""))
        call("getCompletions", *at, "line" to 99, "editorId" to "e2")
        assertEquals("[e2, ]", dart.waitFor("completions", "e2"))
        call("getReferences", *at)
        assertTrue(dart.waitFor("getReferences", "foo").contains("\\\"line\\\": 1"))
        call("search", *at, "projectPath" to null, "searchTerm" to "foo")
        dart.waitFor("search", "function")
        call("getSymbols", *at, "requestId" to "r1")
        dart.waitFor("symbols", "[r1, [{\"name\": \"foo\"")
        call("quickHelp", *at)
        dart.waitFor("quickHelp", "foo()\\n\\nSays foo.")
    }

    @Test
    fun linterReportsMessagesForItsEditor() {
        call("runLinter", "code" to "import os\n", "editorId" to "e1")
        assertTrue(dart.waitFor("lint", "e1").contains("unused-import"))
        call("runLinter", "code" to "\"\"\"Clean.\"\"\"\n", "editorId" to "e2")
        // The lint event is a string holding JSON, hence the escaped quotes around messages.
        assertTrue(dart.waitFor("lint", "e2").contains("\\\"messages\\\": []"))
    }

    @Test
    fun formatCodeFormatsAndLeavesBadCodeAlone() {
        call("formatCode", "code" to "x=[1,2]")
        assertEquals("\"x = [1, 2]\\n\"", dart.waitFor("format", ""))
        call("formatCode", "code" to "def (:")
        // Code that does not parse comes back unchanged, with no trailing newline added.
        assertEquals("\"def (:\"", dart.waitFor("format", ""))
    }

    @Test
    fun packagePathsComeAndGo() {
        file("mymod.py", "VALUE = 42\n")
        call("importPackage", "path" to dir.path)
        dart.waitFor("importPackage", "\"OK\"")
        run("runCode", "code" to "import mymod\nprint('value', mymod.VALUE)")
        call("removeFromPath", "path" to dir.path)
        // The paths are colon-separated, and /c is imported last, so sys.path starts ['/c', '/b',
        // '/a']: later additions go first, and the removed dir is gone.
        call("addAllToPath", "paths" to "/a:/b")
        call("importPackage", "path" to "/c")
        dart.waitFor("importPackage", "\"OK\"")
        run("runCode", "code" to "import sys\nprint('paths', '$dir' in sys.path, sys.path[:3])")
        assertTrue(out.toString().contains("value 42") && out.toString().contains("paths False ['/c', '/b', '/a']"))
    }
}
