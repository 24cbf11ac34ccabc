/*
 * Checks that the about page loads the bundled asset into its WebView and keeps the progress bar
 * up until the page reports finished.
 */
package com.syvonor.locksmith.guide

import android.view.View
import android.webkit.WebView
import com.syvonor.locksmith.R
import com.syvonor.locksmith.ui.AboutActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AboutTest {
    @Test fun aboutPageLoadsFromTheApp() {
        val act = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val web = act.findViewById<WebView>(R.id.webAbout)
        val pb = act.findViewById<View>(R.id.pbAbout)
        assertEquals("file:///android_asset/about.html", shadowOf(web).lastLoadedUrl)
        assertTrue(act.assets.open("about.html").reader().readText().contains("<h1>开锁师傅</h1>"))
        assertEquals(View.VISIBLE, pb.visibility)
        // Robolectric's WebView loads nothing, so the client's onPageFinished is called by hand to
        // hide the bar.
        shadowOf(web).webViewClient.onPageFinished(web, AboutActivity.PAGE)
        assertEquals(View.GONE, pb.visibility)
    }
}
