package garnolin.com.mdeportfolio

import android.app.Activity
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app in its host, Robolectric, as the launcher would: MainActivity, which opens
 * LoginActivity. Given -Dlogin and -Dpassword, these are typed into the form and sent to the portal
 * at -Dportal.url; what the app then shows is printed. Not part of the test run: see README.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        val main = Robolectric.setupActivity(MainActivity::class.java)
        val request = shadowOf(main).nextStartedActivityForResult
        println("MainActivity opened " + request.intent.component!!.className)
        val login = System.getProperty("login") ?: return
        val activity = Robolectric.buildActivity(LoginActivity::class.java, request.intent).setup().get()
        TestPortal.login(activity, login, System.getProperty("password", ""))
        if (shadowOf(activity).resultCode != Activity.RESULT_OK) {
            return println("Portal says: " + ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        }
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(activity).resultIntent)
        println("Logged in as $login; MainActivity loads " + shadowOf(main.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
    }
}
