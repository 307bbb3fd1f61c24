/*
 * Shows the splash layout, then two seconds later, on the main looper, starts MainActivity with
 * the DOMAIN setting as its domain extra. It then finishes itself, so back does not return to the
 * splash.
 */
package com.sytevel.MPOFAFA

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

/** Launcher screen: after a short splash it opens the site in MainActivity. */
class SplashscreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splashscreen)

        Handler(Looper.getMainLooper()).postDelayed({
            startActivity(Intent(this, MainActivity::class.java).putExtra("domain", Config.env.get("DOMAIN")))
            finish()
        }, 2000)
    }
}
