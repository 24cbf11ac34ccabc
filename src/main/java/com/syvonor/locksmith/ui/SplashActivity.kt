/*
 * After 800 ms on the main looper, opens the login, registration or main screen according to
 * Session state, then finishes itself.
 */
package com.syvonor.locksmith.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

import com.syvonor.locksmith.core.Session

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Handler(Looper.getMainLooper()).postDelayed({
            // Login is checked before profile completion, so a logged-out user always lands on
            // login.
            val target = when {
                !Session.isLoggedIn -> LoginActivity::class.java
                !Session.profileCompleted -> RegisterActivity::class.java
                else -> MainActivity::class.java
            }
            startActivity(Intent(this, target))
            finish()
        }, 800)
    }
}
