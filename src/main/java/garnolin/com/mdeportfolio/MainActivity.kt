/*
 * Hosts the app's web front end in a WebView and keeps its server session alive. On start it
 * either fetches a push token and opens LoginActivity (request code 20), or, when already logged
 * in, posts to the session refresh endpoint and shows the HTML it returns. The headers map, the
 * cookie string and the flags isLogin, isSessionRefresh and isNoti carry state between onCreate,
 * onActivityResult, the network callbacks and the WebViewClient's onPageFinished, which acts on
 * the flags once a page has loaded. The bottom bar buttons switch clinic type, reload, scan a QR
 * code (request code 30) or log out.
 */
package garnolin.com.mdeportfolio

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.LinearLayout

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.iid.FirebaseInstanceId

class MainActivity : AppCompatActivity() {
    private lateinit var webView: WebView
    /**
     * The last URL the WebView was sent to. The refresh button reloads it, and QR and notification
     * results overwrite it.
     */
    private var lastURL: String? = null
    /**
     * Set after a login result. onPageFinished then reloads the first finished page once and
     * clears it.
     */
    private var isLogin = false
    /**
     * Set when a session refresh succeeds. Together with isNoti, it makes onPageFinished open
     * notiURL.
     */
    private var isSessionRefresh = false
    private var isNoti = false
    lateinit var linlaHeaderProgress: LinearLayout
    private var notiURL:String? = null
    private var cookie:String? = null
    /**
     * Extra request headers, filled from Constants.headerDatas and the stored Cookie value. They
     * are sent only on loads that pass them explicitly.
     */
    val headers = HashMap<String,String>()

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webview)
        linlaHeaderProgress = findViewById(R.id.linlaHeaderProgress)
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setAllowFileAccess(true)
        webView.getSettings().setAppCacheEnabled(true)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        } else {
            CookieManager.getInstance().setAcceptCookie(true)
        }
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        }
        // Keeps any cookies already stored for MAIN_URL, so later loads can send them as a Cookie
        // header.
        if(CookieManager.getInstance().getCookie(Constants.MAIN_URL) != null){
            cookie = CookieManager.getInstance().getCookie(Constants.MAIN_URL);
        }
        // When not logged in, the push token is fetched in the background and stored in Constants
        // and preferences while the login screen opens. Its result comes back through
        // onActivityResult with code 20.
        if(!SharePreference.getLogin(this)){
            FirebaseInstanceId.getInstance().instanceId .addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    Log.w("", "getInstanceId failed", task.getException());
                    return@addOnCompleteListener
                }
                // Get new Instance ID token
                val token = task.result?.token!!
                Constants.fcmToken = token
                SharePreference.setToken(this,token)
                Log.d("", "fcm complete : " + token)
            }
            startActivityForResult(Intent(this, LoginActivity::class.java),20);
        }else{
            if(intent != null && intent.extras != null){
                val bundle = intent.extras
                // A "url" extra means the activity was started from a notification. notiURL is
                // opened in onPageFinished after the session refresh below has loaded.
                if(bundle != null && bundle.containsKey("url")){
                    isNoti = true
                    notiURL = bundle.getString("url")
                    println(notiURL)
                    webView.loadUrl(lastURL,headers)
                }

            }
            refreshSession()
        }
        setEventButtonBar()

        webView.setWebViewClient(object : WebViewClient() {
            // Takes the last non-empty piece after splitting on dots. For example, "file.pdf."
            // splits into "file", "pdf" and "", which gives "pdf".
            fun getExtension(url:String?):String?{
                return url?.split(".")?.lastOrNull { it != "" }
            }
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // The timeout page triggers a new session refresh. Returning false lets the
                // WebView load that URL itself.
                if(url?.equals(Constants.SESSION_TIMEOUT_URL) == true){
                    refreshSession()
                    return false
                }else {
                    // Returning true below means the app handled the URL: PDF links go to an
                    // external viewer, and everything else is loaded again by this WebView.
                    lastURL = url.toString()
                    when (getExtension(url)) {
                        "pdf","PDF" -> {
                            startActivity(Intent(Intent.ACTION_VIEW,Uri.parse(url)))
                        }
                        else -> {
                            view!!.loadUrl(url)
                        }
                    }
                }
                return  true
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                showProgress(true)
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                showProgress(false)
                // Runs only on the page that follows a successful refreshSession when a
                // notification is pending. Both flags are cleared so later pages do not reopen
                // notiURL.
                if(isSessionRefresh && isNoti){
                    refresh(headers,notiURL!!)
                    isSessionRefresh = false
                    isNoti = false
                }
                // After login, when the first-run preference is already set, the finished page is
                // reloaded once without the extra headers. Otherwise the preference is set, so the
                // next login takes the reload branch.
                if(isLogin && SharePreference.getFirst(this@MainActivity)) {
                    webView.loadUrl(url)
                    isLogin = false
                }else{
                    SharePreference.setFirst(this@MainActivity,true)
                }

            }
        })
        // Copies each key of the stored JSON header object into headers at the end of onCreate.
        val headerData = Constants.headerDatas
        if(headerData != null) {
            val keys = headerData.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = headerData.getString(key)
                headers.put(key, value)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Code 20 is the login screen. Cookies are read again because login may have just set
            // them, and then the home page is loaded with them.
            if (requestCode == 20) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
                } else {
                    CookieManager.getInstance().setAcceptCookie(true)
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
                }
                if(CookieManager.getInstance().getCookie(Constants.MAIN_URL) != null){
                    cookie = CookieManager.getInstance().getCookie(Constants.MAIN_URL);
                }
                isLogin = true
                // The login's data object came after onCreate copied it: its headers go with this load too.
                Constants.headerDatas?.let { data -> data.keys().forEach { key -> headers.put(key, data.getString(key)) } }
                loadWebView()
            }else if(requestCode == 30){
                // The scanner returns its text under "code", and that text is loaded as a URL.
                // Headers and the cookie are attached only when its host matches MAIN_URL.
                lastURL = data!!.getStringExtra("code")
                if(isMainHost(lastURL)){
                    if(!headers.containsKey("Cookie") && cookie != null){
                        headers.put("Cookie", cookie!!)
                    }
                    webView.loadUrl(lastURL,headers)
                }else{
                    webView.loadUrl(lastURL)
                }
            }

        }else if(resultCode ==  Intent.FLAG_ACTIVITY_NEW_TASK){
            isNoti = true
            lastURL = data!!.getStringExtra("url")
            refreshSession()
        }
    }

    fun setEventButtonBar(){
        val logoutBt = findViewById<ImageButton>(R.id.logout)
        logoutBt.setOnClickListener(View.OnClickListener { logout() })
        val switchUrlBt = findViewById<ImageButton>(R.id.switch_url)
        // Toggles the stored clinic type and loads the matching home page. Any value other than
        // "clinic", including an unset one, switches to "clinic".
        switchUrlBt.setOnClickListener(View.OnClickListener { if (SharePreference.getClinicType(this) == "clinic") {
            SharePreference.setClinicType(this, "preclinic")
            this.lastURL = Constants.PRECLINIC_HOME_URL;

        } else{
            SharePreference.setClinicType(this, "clinic")
            this.lastURL = Constants.HOME_URL;
        }
            this.webView.loadUrl(this.lastURL)})
        val refreshBt = findViewById<ImageButton>(R.id.refresh)
        // Reloads lastURL without the extra headers.
        refreshBt.setOnClickListener(View.OnClickListener {webView.loadUrl(this.lastURL)})
        val qrcodeBt = findViewById<ImageButton>(R.id.qrcode)
        qrcodeBt.setOnClickListener(View.OnClickListener { qrcodeScan() })
    }

    fun loadWebView() {
        // "clinic" selects HOME_URL, and any other stored type falls back to PRECLINIC_HOME_URL.
        var url = Constants.PRECLINIC_HOME_URL
        if(SharePreference.getClinicType(this) == "clinic"){
            url = Constants.HOME_URL
        }
        // An existing Cookie header, such as one set by refreshSession, is kept rather than
        // replaced.
        if(!headers.containsKey("Cookie") && cookie != null){
            headers.put("Cookie", cookie!!)
        }
        webView.loadUrl(url, headers)
    }

    fun refreshSession() {
        var fcm = Constants.fcmToken;
        // An empty in-memory token means the Firebase callback has not run in this process, so the
        // token saved by an earlier run is used instead.
        if (fcm == "") {
            fcm = SharePreference.getToken(this);
            Constants.fcmToken = fcm;
        }
        println("refresh session");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        } else {
            CookieManager.getInstance().setAcceptCookie(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        }
        // Unlike loadWebView, this overwrites any previous Cookie header with the current cookie
        // string.
        if (CookieManager.getInstance().getCookie(Constants.MAIN_URL) != null) {
            cookie = CookieManager.getInstance().getCookie(Constants.MAIN_URL);
            headers.put("Cookie", cookie!!);
        }
        // The refresh request identifies the user, the push token, the user type and the selected
        // clinic type.
        val params = listOf("code" to SharePreference.getUserID(this),
                "notification_token" to fcm,
                "notification_user_type" to SharePreference.getUserType(this),
                "sel_clinic" to SharePreference.getClinicType(this))
        Fuel.post(Constants.REFRESH_SESSION_URL,params).header(headers).response { request, response, result ->
            if (result is Result.Failure) {
                // you can also extract the underlying FuelError to retrieve more information
                print(result.getException())
            } else if (result is Result.Success) {
                isSessionRefresh = true
                // The response body is shown as the page itself. It is base64-encoded so that
                // characters such as '#' or '%' in the HTML survive loadData. Setting
                // isSessionRefresh first lets onPageFinished react to this page.
                webView.loadData(Base64.encodeToString(response.data, Base64.NO_WRAP), "text/html; charset=UTF-8", "base64");
            }
        }

    }

    fun refresh(headers:HashMap<String,String>,url:String){
        // Sends the headers, which can include the session cookie, only when the host matches
        // MAIN_URL's host. Other hosts get a plain load.
        if(isMainHost(url)){
            webView.loadUrl(url,headers)
        }else{
            webView.loadUrl(url)
        }
    }

    private fun isMainHost(url: String?): Boolean {
        if (url == null) return false
        // Returns false when either URL has no host. Hosts are compared ignoring letter case.
        val host = Uri.parse(url).host ?: return false
        val mainHost = Uri.parse(Constants.MAIN_URL).host ?: return false
        return host.equals(mainHost, ignoreCase = true)
    }

    fun logout() {
        val builder = AlertDialog.Builder(this)
        // Asks for confirmation. Only the positive button calls logoutAPI, and the negative one
        // just closes the dialog.
        builder.setMessage("คุณต้องการออกจากระบบ ?")
                .setPositiveButton("ใช่") { dialogInterface, i -> logoutAPI() }
                .setNegativeButton("ไม่ใช่") { dialogInterface, i -> dialogInterface.dismiss() }
        builder.show()
    }

    fun qrcodeScan(){
        val qrcodeIntent = Intent(this,ScanQRCodeActivity::class.java)
        startActivityForResult(qrcodeIntent,30)
    }

    private fun showProgress(show: Boolean) {
        if (show) {
            linlaHeaderProgress.visibility = View.VISIBLE
        } else {
            linlaHeaderProgress.visibility = View.GONE
        }
    }

    fun logoutAPI() {
        val params = listOf("user_id" to SharePreference.getUserID(this), "user_token" to Constants.fcmToken)
        // On failure, the exception is only printed and the user stays logged in.
        Fuel.post(Constants.LOGOUT_URL, params).responseJson { request, response, result ->
            when (result) {
                is Result.Failure -> {
                    println("Exception : ${result.getException()}")
                }
                is Result.Success -> {
                    println(result.get().obj())
                    println("Logout Success");
                    // On success, cookies, the Cookie header and the WebView cache are cleared
                    // before the login screen opens again with code 20. The stored login flag is
                    // then set to false.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        CookieManager.getInstance().removeAllCookies(null);
                    } else {
                        CookieManager.getInstance().removeAllCookie();
                    }
                    if (headers.containsKey("Cookie")) {
                        headers.remove("Cookie");
                    }
                    webView.clearCache(true)
                    startActivityForResult(Intent(this, LoginActivity::class.java), 20)
                    SharePreference.setLogin(this,false)
                }
            }
        }
    }
}
