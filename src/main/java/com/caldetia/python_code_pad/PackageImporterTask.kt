/*
 * Updates the Python search path through a Python module, with every change running in order on
 * one background thread. Only importPackage reports back: it answers its MethodChannel result with
 * "OK". addAllToPath and removeFromPath give no reply. Because there is one executor, a removal
 * submitted after an add always takes effect after it.
 */
package com.caldetia.python_code_pad

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import com.chaquo.python.PyObject
import com.chaquo.python.Python
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.Executors

class PackageImporterTask (app: Application) : AndroidViewModel(app) {

    private val executor = Executors.newSingleThreadExecutor()

    private var importer: PyObject? = null

    private fun ensureInitialized() {
        if (importer == null) {
            val py = Python.getInstance()
            importer = py.getModule("__xxpackage_importer")
        }
    }

    fun importPackage(path: String, result: MethodChannel.Result) {
        executor.submit {
            ensureInitialized()
            // If add_to_path throws, the post below is never reached and the Flutter result is
            // never answered.
            importer?.callAttr("add_to_path", path)
            Handler(Looper.getMainLooper()).post {
                result.success("OK")
            }
        }
    }

    fun addAllToPath(paths: String) {
        executor.submit {
            ensureInitialized()
            importer?.callAttr("add_all_to_path", paths)
        }
    }

    fun removeFromPath(path: String) {
        executor.submit {
            ensureInitialized()
            importer?.callAttr("remove_from_path", path)
        }
    }

}
