/*
 * Keeps the app's login state and choices as six values in one private SharedPreferences file,
 * each behind a fixed key such as "user_id" or "login". Every call fetches the file by name from
 * the given context, so any Context of the app reads and writes the same values. Setters use
 * apply(), which updates the in-memory values at once and writes to disk in the background, so a
 * get right after a set already sees the new value.
 */
package garnolin.com.mdeportfolio

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's saved state, in the SharedPreferences named Constants.PREFERANCES_NAME. Strings are ""
 * and flags false until set.
 */
object SharePreference {

    private fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences(Constants.PREFERANCES_NAME, Context.MODE_PRIVATE)

    /**
     * The elvis turns the platform type's possible null into "".
     */
    private fun getString(context: Context, key: String): String = preferences(context).getString(key, "") ?: ""

    private fun setString(context: Context, key: String, value: String) =
            preferences(context).edit().putString(key, value).apply()

    private fun setBoolean(context: Context, key: String, value: Boolean) =
            preferences(context).edit().putBoolean(key, value).apply()

    fun getClinicType(context: Context) = getString(context, "clinic_type")

    fun setClinicType(context: Context, clinicType: String) = setString(context, "clinic_type", clinicType)

    fun getUserID(context: Context) = getString(context, "user_id")

    fun setUserID(context: Context, userID: String) = setString(context, "user_id", userID)

    fun getUserType(context: Context) = getString(context, "user_type")

    fun setUserType(context: Context, userType: String) = setString(context, "user_type", userType)

    fun getToken(context: Context) = getString(context, "token")

    fun setToken(context: Context, token: String) = setString(context, "token", token)

    fun getLogin(context: Context) = preferences(context).getBoolean("login", false)

    fun setLogin(context: Context, login: Boolean) = setBoolean(context, "login", login)

    fun getFirst(context: Context) = preferences(context).getBoolean("first", false)

    fun setFirst(context: Context, first: Boolean) = setBoolean(context, "first", first)
}
