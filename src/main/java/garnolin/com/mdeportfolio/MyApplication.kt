package garnolin.com.mdeportfolio

import android.app.Application
import android.webkit.CookieManager
import java.net.CookieHandler

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Creates the WebView cookie manager as the app starts.
        CookieManager.getInstance()
        // Installs a process-wide cookie store, so HttpURLConnection-based requests keep the
        // session cookie between calls.
        CookieHandler.setDefault(java.net.CookieManager())

    }
}
