/*
 * Reads a User from the launch extras and shows the own-profile fragment if that user is the
 * signed-in one, otherwise a profile built for that user.
 */
package app.zentevan.livme.ui

import app.zentevan.livme.R
import app.zentevan.livme.User
import app.zentevan.livme.data.AuthManager

import kotlinx.android.synthetic.main.activity_profile.*

class ProfileActivity : BasicActivity()  {
    override fun getLayId(): Int = R.layout.activity_profile
    lateinit var user: User

    override fun onInit() {
        // The !! throws if no User extra was passed.
        user = extraObj<User>()!!
        if (AuthManager.isAuth() && user.uuid == AuthManager.userId) {
            go(ProfileFragment())
        } else {
            go(AlienProfileFragment.instanceForUser(user))
        }
        btnBack.setOnClickListener {
            this.finish()
        }
    }
}
