package com.syvonor.locksmith.ui

import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.syvonor.locksmith.R

/** 关于页：WebView 显示应用内置的 assets/about.html，加载期间显示 pbAbout。 */
class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        title = "关于${getString(R.string.app_name)}"
        val pb = findViewById<ProgressBar>(R.id.pbAbout)
        val web = findViewById<WebView>(R.id.webAbout)
        web.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                pb.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                pb.visibility = View.GONE
            }
        }
        web.loadUrl(PAGE)
    }

    companion object {
        const val PAGE = "file:///android_asset/about.html"
    }
}
