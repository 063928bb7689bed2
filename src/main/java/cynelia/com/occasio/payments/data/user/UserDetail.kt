package cynelia.com.occasio.payments.data.user

import cynelia.com.occasio.BaseOccasioApplication

/**
 * The customer's details that the app keeps in its preferences.
 */
class UserDetail private constructor() {
    /** "email" and "fullName", each null while the app keeps none. */
    val userJson: Map<String, String?>
        get() {
            val preferences = BaseOccasioApplication.getPreferences()
            return mapOf("email" to preferences.getString(SP_EMAIL, null), "fullName" to preferences.getString(SP_FULL_NAME, null))
        }

    companion object {
        const val SP_EMAIL = "UserEmail"
        const val SP_FULL_NAME = "UserFullName"
        private val instance = UserDetail()

        fun getInstance() = instance
    }
}
