/*
 * Hosts WalletFragment inside walletContainer and closes when the back view is tapped. If the
 * fragment transaction throws, a toast shows its message instead of the app crashing.
 */
package com.syvonor.locksmith.ui.wallet

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.syvonor.locksmith.R

/**
 * 钱包宿主：承载 WalletFragment。
 */
class WalletHostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet_host)

        findViewById<View>(R.id.tvBack).setOnClickListener { finish() }

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            runCatching {
                supportFragmentManager.beginTransaction()
                    .replace(R.id.walletContainer, WalletFragment())
                    .commit()
            }.onFailure {
                Toast.makeText(this, "钱包页加载失败：${it.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
