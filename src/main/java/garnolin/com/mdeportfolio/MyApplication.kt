/*
 * Installs a java.net.CookieManager as the process-wide default CookieHandler at startup, so
 * HttpURLConnection requests store and resend server cookies.
 */
package garnolin.com.mdeportfolio

import android.app.Application
import android.content.Context
import android.webkit.CookieManager
import java.net.CookieHandler

class MyApplication : Application() {
    private var context: Context? = null


    override fun onCreate() {
        super.onCreate()
        val cookieManager = CookieManager.getInstance()
        val cookieHandler = java.net.CookieManager()
        CookieHandler.setDefault(cookieHandler)

    }
}
