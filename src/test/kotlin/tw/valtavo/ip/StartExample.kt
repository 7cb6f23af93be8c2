package tw.valtavo.ip

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.remoteconfig.RemoteConfigServer
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import servers.ServersStub
import tw.valtavo.ip.activities.SplashActivity

/**
 * The start: Robolectric plays the phone. With the servers stand-in on this machine and Remote Config pointing at it,
 * it creates the app and its content providers, launches the launcher activity, runs the main looper until the splash
 * has moved on, then prints the screen reached and saves a picture of it to target/start-screen.png.
 *   mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        ServersStub.start(0)
        RemoteConfigServer.put("servers_base_url", ServersStub.baseUrl())
        val app = ApplicationProvider.getApplicationContext<ApplicationClass>()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS) // the user allows notifications
        Robolectric.setupContentProvider(InitializationProvider::class.java, "tw.valtavo.ip.androidx-startup")

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val deadline = System.currentTimeMillis() + 30_000
        var next = shadowOf(splash).peekNextStartedActivity()
        while (next == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
            next = shadowOf(splash).peekNextStartedActivity()
        }
        val screenClass = Class.forName(next!!.component!!.className).asSubclass(Activity::class.java)
        val screen = Robolectric.buildActivity(screenClass, next).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

        println("Screen: ${screenClass.simpleName}")
        println("Server list: ${app.serversList.value?.size ?: 0} free servers from ${ServersStub.baseUrl()}")
        printTexts(screen.window.decorView)
        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/start-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun printTexts(view: View) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
