package com.elsanor.mobifitnessdemo.ui.activity

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.elsanor.mobifitnessdemo.ui.fragment.AuthFragment

/** The launcher: shows the screen its intent names, sign-in when none; others, outside this code, by name. */
class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val screen = intent.getStringExtra(EXTRA_SCREEN) ?: "authorization"
        if (screen != "authorization") {
            title = screen
        } else if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, AuthFragment.newInstance(screen)).commit()
        }
    }

    companion object {
        const val EXTRA_SCREEN = "screen"
    }
}
