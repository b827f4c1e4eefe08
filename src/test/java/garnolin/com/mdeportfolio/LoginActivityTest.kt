/*
 * Robolectric tests of LoginActivity's form and of its login against the local portal server that
 * TestPortal starts. Each test builds a resumed activity with setupActivity. TestPortal.login
 * types the credentials, clicks sign-in and runs the main looper until the activity finishes or a
 * dialog appears, so the assertions after it see the portal's answer. The tests cover the form
 * checks, the saved clinic-type toggle, a first login, a repeat login on a kept session and a
 * refused password.
 */
package garnolin.com.mdeportfolio

import android.app.Activity
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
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
class LoginActivityTest {

    @Before
    fun startPortal() {
        // Reading the lazy property starts the server once on a free port and sets portal.url
        // before any activity reads Constants.
        TestPortal.portal
    }

    @Test
    fun emptyFieldsAreRefusedOnTheForm() {
        val activity = Robolectric.setupActivity(LoginActivity::class.java)
        val email = activity.findViewById<EditText>(R.id.email)
        val password = activity.findViewById<EditText>(R.id.password)
        activity.findViewById<Button>(R.id.email_sign_in_button).performClick()
        // With both fields empty, both errors show and focus goes to the email field.
        assertEquals(activity.getString(R.string.error_field_required), email.error.toString())
        assertEquals(activity.getString(R.string.error_invalid_password), password.error.toString())
        assertTrue(email.isFocused)

        // Filling only the email clears its error, but the password keeps focus and the form stays
        // open with no progress bar.
        email.setText("student1")
        activity.findViewById<Button>(R.id.email_sign_in_button).performClick()
        assertNull(email.error)
        assertTrue(password.isFocused)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.login_progress).visibility)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun segmentedControlShowsAndSavesClinicType() {
        val activity = Robolectric.setupActivity(LoginActivity::class.java)
        // Robolectric starts each test with empty preferences, so preclinic is the default choice.
        assertEquals(R.id.preclinic_btn, activity.findViewById<RadioGroup>(R.id.segmented).checkedRadioButtonId)
        activity.findViewById<View>(R.id.clinic_btn).performClick()
        assertEquals("clinic", SharePreference.getClinicType(activity))
        // A new activity reads the saved "clinic" back into the toggle.
        val again = Robolectric.setupActivity(LoginActivity::class.java)
        assertEquals(R.id.clinic_btn, again.findViewById<RadioGroup>(R.id.segmented).checkedRadioButtonId)
    }

    @Test
    fun loginReturnsCredentialsAndRegistersToken() {
        // Set before the activity so the test knows which token the portal should file under user
        // id 1001.
        Constants.fcmToken = "token-1"
        val activity = Robolectric.setupActivity(LoginActivity::class.java)
        TestPortal.login(activity, "student1", "dent2024")
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("student1", shadowOf(activity).resultIntent.getStringExtra("username"))
        assertEquals("dent2024", shadowOf(activity).resultIntent.getStringExtra("password"))
        assertTrue(SharePreference.getLogin(activity))
        assertEquals("1001", SharePreference.getUserID(activity))
        assertEquals("student", SharePreference.getUserType(activity))
        assertEquals("token-1", TestPortal.portal.tokens["1001"])
        // headerDatas holds the login's data object, which the portal sends as sess_user and
        // sess_user_type.
        assertEquals("1001", Constants.headerDatas!!.getString("sess_user"))
    }

    @Test
    fun loginWithLiveSessionReturnsBeforeTokenIsRegistered() {
        TestPortal.login(Robolectric.setupActivity(LoginActivity::class.java), "teacher1", "mde2024")
        // Only the login flag is cleared; the session cookie from the first login stays in the
        // cookie store.
        SharePreference.setLogin(RuntimeEnvironment.getApplication(), false)
        // The kept session cookie means the portal sends no new one: the result comes at once.
        val again = Robolectric.setupActivity(LoginActivity::class.java)
        TestPortal.login(again, "teacher1", "mde2024")
        assertEquals(Activity.RESULT_OK, shadowOf(again).resultCode)
        assertEquals("teacher1", shadowOf(again).resultIntent.getStringExtra("username"))
        // The login flag is set only after the result, so it is polled rather than asserted.
        TestPortal.await { SharePreference.getLogin(again) }
    }

    @Test
    fun wrongPasswordShowsPortalMessage() {
        val activity = Robolectric.setupActivity(LoginActivity::class.java)
        TestPortal.login(activity, "student1", "wrong")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Wrong username or password", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(activity.isFinishing)
        assertFalse(SharePreference.getLogin(activity))
    }
}
