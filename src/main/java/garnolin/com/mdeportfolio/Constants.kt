/*
 * Holds process-wide endpoint URLs, all built from one base address that the portal.url system
 * property can override, plus mutable login state shared between screens.
 */
package garnolin.com.mdeportfolio

import org.json.JSONObject

class Constants {
    companion object {
        val PREFERANCES_NAME = "MDE_PORTFOLIO"
        val MAIN_URL = System.getProperty("portal.url", "https://portal.example")
        val LOGIN_URL: String = MAIN_URL + "/login_action_app.php"
        val LOGOUT_URL: String = MAIN_URL + "/app_logout.php"
        val HOME_URL: String = MAIN_URL + "/clinic/home.php"
        val REGISTER_FIREBASE_URL: String = MAIN_URL + "/register_notification.php"
        val PRECLINIC_HOME_URL = MAIN_URL + "/preclinic/home.php"
        val REFRESH_SESSION_URL = MAIN_URL + "/app_set_session.php"
        val SESSION_TIMEOUT_URL = MAIN_URL + "/login.php"
        var fcmToken = ""
        /**
         * Replaced with the reply's data object after each successful login.
         */
        var headerDatas: JSONObject? = null
    }
}
