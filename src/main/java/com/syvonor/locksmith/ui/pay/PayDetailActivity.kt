/*
 * Shows a static payment detail screen whose back control closes it, while the underlined
 * incentive-guide text and the qualification row each open another screen. Each launch runs inside
 * runCatching, so an exception from startActivity is swallowed and the tap simply does nothing.
 */
package com.syvonor.locksmith.ui.pay

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.syvonor.locksmith.R
import com.syvonor.locksmith.ui.incentive.IncentiveActivity

class PayDetailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pay_detail)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.btnIncentiveGuide).apply {
            paintFlags = paintFlags or android.graphics.Paint.UNDERLINE_TEXT_FLAG
            setOnClickListener {
                // The explicit label is needed because inside apply the plain this is the
                // TextView, and an Intent needs the activity as its context.
                runCatching { startActivity(Intent(this@PayDetailActivity, IncentiveActivity::class.java)) }
            }
        }

        findViewById<View>(R.id.rowPayQualification).setOnClickListener {
            // Here this already refers to the activity, since the listener lambda is not inside a
            // receiver block.
            runCatching { startActivity(Intent(this, PayQualificationActivity::class.java)) }
        }
    }
}
