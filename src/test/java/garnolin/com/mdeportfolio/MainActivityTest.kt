/*
 * Robolectric tests of MainActivity's start-up, its login hand-off, the pages it puts in its
 * WebView and its buttons, against the local portal server from TestPortal. Nothing is rendered,
 * so each test checks what Robolectric's shadows record: the WebView's last URL, its extra headers
 * or its loadData call, and the activities started for a result, 20 for login and 30 for the
 * scanner. startLoggedIn saves the preferences of a returning student in clinic mode before start.
 * It then polls until the session page has been loaded, because that page arrives through the main
 * looper only after the portal answers.
 */
package garnolin.com.mdeportfolio

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.support.v7.app.AlertDialog
import android.util.Base64
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import com.google.firebase.iid.FirebaseInstanceId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun startPortal() {
        TestPortal.portal
    }

    private fun webView(activity: Activity) = activity.findViewById<WebView>(R.id.webview)

    /** Checks that the activity started the given one for a result with the given request code, and returns its intent. */
    private fun assertStartedForResult(activity: Activity, started: Class<*>, requestCode: Int): Intent {
        // Takes the next request from the shadow's list, so each call moves on by one; with none
        // left, next is null and the test fails.
        val next = shadowOf(activity).nextStartedActivityForResult
        assertEquals(started.name, next.intent.component!!.className)
        assertEquals(requestCode, next.requestCode)
        return next.intent
    }

    /** MainActivity for a user who logged in before, once the refreshed session page has arrived. */
    private fun startLoggedIn(intent: Intent? = null): MainActivity {
        SharePreference.setLogin(app, true)
        SharePreference.setUserID(app, "1001")
        SharePreference.setUserType(app, "student")
        SharePreference.setClinicType(app, "clinic")
        // The intent carries extras such as "url"; null starts the activity with a default intent.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        TestPortal.await { shadowOf(webView(activity)).lastLoadData != null }
        return activity
    }

    @Test
    fun firstStartTakesPushTokenAndOpensLogin() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        val token = FirebaseInstanceId.getInstance().token
        assertEquals(token, Constants.fcmToken)
        assertEquals(token, SharePreference.getToken(activity))
        assertStartedForResult(activity, LoginActivity::class.java, 20)
    }

    @Test
    fun loginResultLoadsHomeOfSavedClinicTypeWithHeaders() {
        CookieManager.getInstance().setCookie(Constants.MAIN_URL, "PHPSESSID=abc")
        SharePreference.setClinicType(app, "preclinic")
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        // LoginActivity keeps the login's data object while MainActivity waits for its result.
        Constants.headerDatas = JSONObject("""{"sess_user":"1001","sess_user_type":"student"}""")
        // nextStartedActivity is the login request. An OK result with an empty intent should load
        // the saved preclinic home, with the login's data and the cookie as headers.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, Intent())
        val web = shadowOf(webView(activity))
        assertEquals(Constants.PRECLINIC_HOME_URL, web.lastLoadedUrl)
        assertEquals("1001", web.lastAdditionalHttpHeaders["sess_user"])
        assertEquals("PHPSESSID=abc", web.lastAdditionalHttpHeaders["Cookie"])
    }

    @Test
    fun returningUserSeesRefreshedSessionPage() {
        // For user 1001 in clinic mode, the portal answers with a page whose link is
        // /clinic/home.php?PHPSESSID= followed by the session id.
        val page = shadowOf(webView(startLoggedIn())).lastLoadData
        // The page has a '#' in it: the WebView must get the whole page, not a URL-encoded one cut there.
        val html = String(Base64.decode(page.data, Base64.DEFAULT), Charsets.UTF_8)
        assertTrue(html.contains("/clinic/home.php?PHPSESSID="))
        // The closing tag shows the page came through whole.
        assertTrue(html.endsWith("</html>"))
        assertEquals("base64", page.encoding)
    }

    @Test
    fun notificationLinkLoadsWhenRefreshedPageFinishes() {
        val link = Constants.MAIN_URL + "/clinic/home.php?notice=7"
        val web = webView(startLoggedIn(Intent().putExtra("url", link)))
        // The shadow WebView loads nothing, so the page end is signalled by hand; the test expects
        // the "url" extra to load then.
        shadowOf(web).webViewClient.onPageFinished(web, null)
        assertEquals(link, shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun webViewClientOpensLinksPdfsAndRefreshesTimedOutSession() {
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        // Discards the login request so that the next nextStartedActivity is the PDF viewer.
        shadowOf(activity).nextStartedActivity
        val web = webView(activity)
        val client = shadowOf(web).webViewClient
        val progress = activity.findViewById<View>(R.id.linlaHeaderProgress)
        // The progress bar shows from page start to page finish.
        client.onPageStarted(web, Constants.HOME_URL, null)
        assertEquals(View.VISIBLE, progress.visibility)
        client.onPageFinished(web, Constants.HOME_URL)
        assertEquals(View.GONE, progress.visibility)

        val pdf = Constants.MAIN_URL + "/files/case.pdf"
        // true means the activity handles the link itself: a PDF goes to an ACTION_VIEW intent,
        // and a portal page goes into the WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, pdf))
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals(pdf, viewer.dataString)

        val link = Constants.MAIN_URL + "/clinic/cases.php"
        assertTrue(client.shouldOverrideUrlLoading(web, link))
        assertEquals(link, shadowOf(web).lastLoadedUrl)
        // Moving the WebView elsewhere shows that refresh reloads the last link the client
        // handled, not the WebView's current page.
        web.loadUrl("about:blank")
        activity.findViewById<View>(R.id.refresh).performClick()
        assertEquals(link, shadowOf(web).lastLoadedUrl)

        // false lets the WebView go on to the timeout page; the test then expects a fresh session
        // page through loadData.
        assertFalse(client.shouldOverrideUrlLoading(web, Constants.SESSION_TIMEOUT_URL))
        TestPortal.await { shadowOf(web).lastLoadData != null }
    }

    @Test
    fun buttonBarSwitchesClinicTypeAndLogsOut() {
        CookieManager.getInstance().setCookie(Constants.MAIN_URL, "PHPSESSID=abc")
        val activity = startLoggedIn()
        val web = shadowOf(webView(activity))
        // startLoggedIn saved "clinic", so the switch gives "preclinic" and loads its home.
        activity.findViewById<View>(R.id.switch_url).performClick()
        assertEquals("preclinic", SharePreference.getClinicType(activity))
        assertEquals(Constants.PRECLINIC_HOME_URL, web.lastLoadedUrl)

        activity.findViewById<View>(R.id.logout).performClick()
        val no = ShadowDialog.getLatestDialog() as AlertDialog
        // Cancelling the logout dialog must keep the login flag.
        no.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        TestPortal.await { !no.isShowing }
        assertTrue(SharePreference.getLogin(activity))

        activity.findViewById<View>(R.id.logout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming clears the login flag, the portal cookie and the stored Cookie header, then
        // asks for login again with code 20.
        TestPortal.await { !SharePreference.getLogin(activity) }
        assertNull(CookieManager.getInstance().getCookie(Constants.MAIN_URL))
        assertFalse(activity.headers.containsKey("Cookie"))
        assertStartedForResult(activity, LoginActivity::class.java, 20)
    }

    @Test
    fun scannedCodeLoadsWithCookieOnlyOnPortalHost() {
        CookieManager.getInstance().setCookie(Constants.MAIN_URL, "PHPSESSID=abc")
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        shadowOf(activity).nextStartedActivity
        activity.findViewById<View>(R.id.qrcode).performClick()
        val scan = assertStartedForResult(activity, ScanQRCodeActivity::class.java, 30)

        val web = shadowOf(webView(activity))
        val portalLink = Constants.MAIN_URL + "/clinic/case.php?id=5"
        // A scanned link on the portal's host loads with the session cookie.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("code", portalLink))
        assertEquals(portalLink, web.lastLoadedUrl)
        assertEquals("PHPSESSID=abc", web.lastAdditionalHttpHeaders["Cookie"])

        activity.findViewById<View>(R.id.qrcode).performClick()
        val other = "https://example.org/page"
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivity, Activity.RESULT_OK, Intent().putExtra("code", other))
        assertEquals(other, web.lastLoadedUrl)
        // A link on any other host loads without the cookie; isNullOrEmpty accepts a load with no
        // header map at all as well as an empty one.
        assertTrue(web.lastAdditionalHttpHeaders.isNullOrEmpty())
    }
}
