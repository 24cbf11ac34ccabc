package com.syvonor.locksmith.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.syvonor.locksmith.R

/** 关于页。 */
class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
    }
}
