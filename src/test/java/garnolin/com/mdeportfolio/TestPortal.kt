package garnolin.com.mdeportfolio

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import portal.Portal

/** The portal stand-in, started once when first asked for, with Constants.MAIN_URL pointed at it before Constants is read. */
object TestPortal {
    val portal by lazy { Portal(0).also { System.setProperty("portal.url", "http://127.0.0.1:" + it.server.address.port) } }

    /** Runs the main looper, where Fuel delivers its answers, until done or ten seconds have passed. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Types a login and password into the form, submits them and waits until the activity finishes or a dialog shows. */
    fun login(activity: LoginActivity, login: String, password: String) {
        activity.findViewById<EditText>(R.id.email).setText(login)
        val field = activity.findViewById<EditText>(R.id.password)
        field.setText(password)
        // Robolectric's activity tracks no focus of its own: the typed-in field is given it, as a user's typing would.
        shadowOf(activity).setCurrentFocus(field)
        activity.findViewById<Button>(R.id.email_sign_in_button).performClick()
        await { activity.isFinishing || ShadowDialog.getLatestDialog() != null }
    }
}
