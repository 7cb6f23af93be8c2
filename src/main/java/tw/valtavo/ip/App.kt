/*
 * Sets up process-wide state: the companion's init block registers a certificate key-store
 * provider and loads the native bridge library, and onCreate stores the instance and context, then
 * starts logcat writing into a new file under the app's files directory.
 */
package tw.valtavo.ip

import android.app.Application
import android.content.Context
import android.util.Log
import java.io.File
import java.io.IOException
import java.security.Security
import org.strongswan.android.security.LocalCertificateKeyStoreProvider

class App : Application() {

    companion object {
        var context: Context? = null
            private set

        var instance: App? = null
            private set

        @JvmStatic
        fun appContext(): Context =
            if (context == null) {
                // Until onCreate has stored the context, this returns a newly constructed App
                // instead of a stored context.
                App()
            } else {
                context!!
            }
        init {
            Security.addProvider(LocalCertificateKeyStoreProvider())
            try {
                System.loadLibrary("androidbridge")
                Log.d("NativeLib", "Successfully loaded libandroidbridge.so")
            } catch (e: UnsatisfiedLinkError) {
                Log.e("NativeLib", "Failed to load libandroidbridge.so", e)
            }
        }
    }
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
    }



    override fun onCreate() {
        super.onCreate()
        instance = this
        context = applicationContext

        val smDir = File(filesDir, "MyPersonalAppFolder")
        val logDir = File("$smDir/log")
        val logPath = File(logDir, "logcat" + System.currentTimeMillis() + ".txt")
        // mkdir creates only one level, so the parent folder must exist before the log folder is
        // made.
        if (!smDir.exists()) smDir.mkdir()
        if (!logDir.exists()) logDir.mkdir()

        try {
            // Clearing the buffer first means the new file starts with this launch's output, and
            // the millisecond timestamp in its name gives each launch a separate file.
            Runtime.getRuntime().exec("logcat -c")
            Runtime.getRuntime().exec("logcat -f $logPath")
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }


}
