/*
 * Collects a login name and password, checks that neither is empty, and posts them with the
 * selected clinic type to the login endpoint, showing a spinner while the request runs. Control
 * flows from the keyboard action or sign-in button through attemptLogin, showProgress and
 * sendLoginApi. A successful reply goes to presentMainViewController, which saves the user id and
 * type in SharePreference and then calls registerToken. registerToken reads those saved values
 * back, so they must be written first. On success the activity returns the entered credentials to
 * its caller with RESULT_OK.
 */
package garnolin.com.mdeportfolio

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.ScrollView

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

import info.hoang8f.android.segmented.SegmentedGroup

import org.json.JSONObject

/**
 * Listens for changes on the segmented clinic/preclinic selector itself, so the chosen type is
 * persisted as soon as the user switches it.
 */
class LoginActivity : AppCompatActivity(),RadioGroup.OnCheckedChangeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Set up the login form.

        val group = findViewById<SegmentedGroup>(R.id.segmented)

        // IME_NULL is checked as well as IME_ACTION_DONE so that pressing Enter also submits.
        // Returning true consumes the event, while false leaves other editor actions to their
        // default handling.
        findViewById<EditText>(R.id.password).setOnEditorActionListener { _, id, _ ->
            if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                attemptLogin()
                return@setOnEditorActionListener true
            }
            false
        }

        findViewById<Button>(R.id.email_sign_in_button).setOnClickListener { attemptLogin() }

        // Only the stored value "clinic" selects the clinic button. Any other stored value falls
        // through to preclinic.
        if (SharePreference.getClinicType(this) == "clinic") {
            group.check(R.id.clinic_btn)
        } else {
            group.check(R.id.preclinic_btn)
        }

        // The listener is attached after the initial check, so restoring the saved selection does
        // not fire onCheckedChanged.
        group.setOnCheckedChangeListener(this)

    }

    private fun attemptLogin() {

        // Reset errors.
        val etEmail = findViewById<AutoCompleteTextView>(R.id.email)
        etEmail.setError(null)
        findViewById<EditText>(R.id.password).setError(null)

        // Store values at the time of the login attempt.
        val email = etEmail.text.toString()
        val password =  findViewById<EditText>(R.id.password).getText().toString()

        // cancel records whether any check failed. focusView holds the field that should take
        // focus.
        var cancel = false
        var focusView: View? = null

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            findViewById<EditText>(R.id.password).setError(getString(R.string.error_invalid_password))
            focusView =  findViewById<EditText>(R.id.password)
            cancel = true
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            etEmail.setError(getString(R.string.error_field_required))
            focusView = etEmail
            cancel = true
        }

        // focusView is assigned in every branch that sets cancel, so it is non-null here.
        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView!!.requestFocus()
        } else {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Hides the soft keyboard before the spinner replaces the form.
            imm.hideSoftInputFromWindow(this.currentFocus.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

            // Show a progress spinner, and kick off a background task to
            // perform the user login attempt.
            showProgress(true)
            sendLoginApi(email, password)

        }
    }

    /**
     * Saves the clinic type string that sendLoginApi later sends. Ids other than the two buttons
     * are ignored.
     */
    override fun onCheckedChanged(group: RadioGroup?, checkedId: Int)
    {
        when (checkedId) {
            R.id.clinic_btn -> {
                SharePreference.setClinicType(this, "clinic")
            }
            R.id.preclinic_btn -> {
                SharePreference.setClinicType(this, "preclinic")
            }
        }

    }

    /**
     * Shows the progress UI and hides the login form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private fun showProgress(show: Boolean) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // The system's short animation duration in milliseconds, used for both fades.
            val shortAnimTime = resources.getInteger(android.R.integer.config_shortAnimTime)

            findViewById<ScrollView>(R.id.login_form).visibility = if (show) View.GONE else View.VISIBLE
            // Fades the form's alpha to 0 when showing progress or to 1 when hiding it. The end
            // listener applies the final visibility once the fade finishes.
            findViewById<ScrollView>(R.id.login_form).animate().setDuration(shortAnimTime.toLong()).alpha(
                    (if (show) 0 else 1).toFloat()).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    findViewById<ScrollView>(R.id.login_form).visibility = if (show) View.GONE else View.VISIBLE
                }
            })

            findViewById<ProgressBar>(R.id.login_progress).visibility = if (show) View.VISIBLE else View.GONE
            findViewById<ProgressBar>(R.id.login_progress).animate().setDuration(shortAnimTime.toLong()).alpha(
                    (if (show) 1 else 0).toFloat()).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    findViewById<ProgressBar>(R.id.login_progress).visibility = if (show) View.VISIBLE else View.GONE
                }
            })
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            findViewById<ProgressBar>(R.id.login_progress).visibility = if (show) View.VISIBLE else View.GONE
            findViewById<ScrollView>(R.id.login_form).visibility = if (show) View.GONE else View.VISIBLE
        }
    }

    /**
     * Saves the session user and type from the login data and starts token registration. It then
     * returns the credentials and finishes at once, without waiting for registration.
     */
    fun presentMainViewController(data: JSONObject) {
        SharePreference.setUserID(this, data.getString("sess_user"))
        SharePreference.setUserType(this, data.getString("sess_user_type"))
        registerToken()

        val intent = Intent()
        intent.putExtra("username", findViewById<AutoCompleteTextView>(R.id.email).text.toString())
        intent.putExtra("password", findViewById<EditText>(R.id.password).text.toString())
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Performs the same saves and registration, but leaves setting the result and finishing to
     * registerToken's success callback.
     */
    fun presentMainViewController(data: JSONObject,cookie: String) {
        SharePreference.setUserID(this, data.getString("sess_user"))
        SharePreference.setUserType(this, data.getString("sess_user_type"))
        registerToken()

    }

    /**
     * Sends the credentials as form fields together with the action "chk" and the clinic type
     * currently stored in SharePreference.
     */
    fun sendLoginApi(username: String, password:String) {

        val params = listOf("login" to username,
        "password" to password,
        "action" to "chk",
        "clinic" to SharePreference.getClinicType(this))


        // The callback hides the spinner first, so the form reappears whatever the outcome. A
        // network or parse failure is only printed, and the user stays on the form.
        Fuel.post(Constants.LOGIN_URL, params).responseJson { request, response, result ->
            showProgress(false)
            when (result) {
                is Result.Failure -> {
                    println(result.getException())
                }
                is Result.Success -> {
                    val data = result.get().obj()
                    // A "success" value of 1 means the login was accepted. Any other value shows
                    // the server's "msg" text in a dialog.
                    val success = data.getInt("success")
                    if(success == 1)
                    {
                        println("Success")
                        // Chooses the overload from the Set-Cookie header values. If there is at
                        // least one, the first is passed to the two-argument version; otherwise
                        // the single-argument version runs. Both branches first store the "data"
                        // object in Constants.headerDatas.
                        val cookie = response.headers["Set-Cookie"]
                        if(cookie!!.count()>0) {
                            Constants.headerDatas = null
                            Constants.headerDatas = data.getJSONObject("data")
                            presentMainViewController(data.getJSONObject("data"),cookie.first())
                        }else{
                            Constants.headerDatas = null
                            Constants.headerDatas = data.getJSONObject("data")
                            presentMainViewController(data.getJSONObject("data"))
                        }

                    }else {
                        val builder = AlertDialog.Builder(this@LoginActivity)
                        builder.setMessage(data.getString("msg"))
                        // The empty click handler means OK simply dismisses the dialog.
                        builder.setPositiveButton("OK") { dialog, which -> }
                        builder.show()
                    }

                }
            }


        }

    }

    /**
     * Posts the user id and type just saved in SharePreference, together with Constants.fcmToken,
     * to the registration endpoint.
     */
    fun registerToken() {

        val params = listOf("user_id" to SharePreference.getUserID(this),
                "user_token" to Constants.fcmToken,
                "user_type" to SharePreference.getUserType(this))


        // On success this returns the entered credentials to the caller, marks the user as logged
        // in and finishes. On failure it only prints the exception, so after the cookie overload
        // the activity stays open.
        Fuel.post(Constants.REGISTER_FIREBASE_URL, params).responseJson { request, response, result ->
            showProgress(false)
            when (result) {
                is Result.Failure -> {
                    println("Exception : " + result.getException())
                }
                is Result.Success -> {
                    println("FCM register Success")
                    val intent = Intent()
                    intent.putExtra("username", findViewById<AutoCompleteTextView>(R.id.email).getText().toString())
                    intent.putExtra("password", findViewById<EditText>(R.id.password).getText().toString())
                    setResult(Activity.RESULT_OK, intent)
                    SharePreference.setLogin(this, true)
                    finish()
                }
            }


        }

    }

}
