/*
 * Serves editor requests for completions, references, search, symbols and quick help from one
 * Python module. Each request is queued on a single thread, so requests are served one at a time
 * in arrival order. Each Python return value is turned into a string with toString and sent back
 * with MethodChannel.invokeMethod on the main thread. On failure, getCompletions, getReferences
 * and quickHelp still reply with an empty string, while search and getSymbols send nothing.
 * Completions and symbols replies carry editorId or requestId so the receiver can match them to
 * their requests.
 */
package com.caldetia.python_code_pad

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

class RefactoringsTask {

    private val executor = Executors.newSingleThreadExecutor()

    private var provider: PyObject? = null

    private fun ensureInitialized() {
        if (provider == null) {
            val py = Python.getInstance()
            provider = py.getModule("__xxcompletion")
        }
    }

    /**
     * This loads the module before any request arrives, so later calls find provider already set.
     */
    fun init() {
        executor.submit {
            ensureInitialized()
        }
    }

    fun getCompletions(code: String, projectPath: String, line: Int, column: Int, editorId: String, channel: MethodChannel) {
        executor.submit {
            ensureInitialized()
            var result = ""
            try {
                val completions = provider?.callAttr(
                    "complete", code, projectPath, line, column
                )
                // Kotlin's toString on a null receiver gives the text "null", so a null provider
                // would send "null" rather than "".
                result = completions.toString()
            } catch (ex: Exception) {
                // on failure an empty completion result is sent
            }

            // The reply is posted even after a failure, as the list [editorId, result] with result
            // left at "".
            Handler(Looper.getMainLooper()).post {
                channel.invokeMethod("completions", listOf(editorId, result))
            }
        }
    }

    fun getReferences(code: String, projectPath: String, line: Int, column: Int, channel: MethodChannel) {
        executor.submit {
            ensureInitialized()
            var result = ""
            try {
                val references = provider?.callAttr(
                    "get_references", code, projectPath, line, column
                )
                // An exception is logged and the empty string is still sent, so the caller always
                // gets a reply.
                result = references.toString()
            } catch (ex: Exception) {
                Log.d("GET REFERENCES", ex.toString())
            }

            Handler(Looper.getMainLooper()).post {
                channel.invokeMethod("getReferences", result)
            }
        }
    }

    /**
     * projectPath may be null here and is passed to Python unchanged.
     */
    fun search(
        code: String,
        projectPath: String?,
        searchTerm: String,
        channel: MethodChannel
    ) {
        executor.submit {
            ensureInitialized()
            try {
                val matches = provider?.callAttr(
                    "search", code, projectPath, searchTerm
                )
                val result = matches.toString()
                // The post sits inside the try block, so an exception means no "search" call is
                // made and the receiver is not told.
                Handler(Looper.getMainLooper()).post {
                    channel.invokeMethod("search", result)
                }
            } catch (ex: Exception) {
                Log.d("SEARCH", ex.toString())
            }
        }
    }

    fun getSymbols(
        requestId: String,
        code: String,
        projectPath: String?,
        channel: MethodChannel
    ) {
        executor.submit {
            ensureInitialized()
            try {
                val symbols = provider?.callAttr(
                    "get_symbols", code, projectPath
                )
                val result = symbols.toString()
                Handler(Looper.getMainLooper()).post {
                    // requestId is echoed back so the receiver can pair this reply with the
                    // request that caused it.
                    channel.invokeMethod("symbols", listOf(requestId, result))
                }
            } catch (ex: Exception) {
                Log.d("SYMBOLS", ex.toString())
            }
        }
    }

    fun quickHelp(code: String, projectPath: String, line: Int, column: Int, channel: MethodChannel) {
        executor.submit {
            ensureInitialized()
            var result = ""
            try {
                val help = provider?.callAttr(
                    "quick_help", code, projectPath, line, column
                )
                result = help.toString()
            } catch (ex: Exception) {
                Log.d("QUICK HELP", ex.toString())
            }

            // As with references, a failure still produces a "quickHelp" call, with an empty
            // string.
            Handler(Looper.getMainLooper()).post {
                channel.invokeMethod("quickHelp", result)
            }
        }
    }

}
