/*
 * Test helpers for the orders screens under Robolectric. settle waits until the app's own
 * OkHttpClient has no running calls, then drains the main looper so their callbacks run.
 * openDetail starts OrderDetailActivity with an order_id extra and polls its status text. text,
 * buttons and click are Activity extensions that tests import to read and tap views by id.
 */
package com.syvonor.locksmith.orders

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.syvonor.locksmith.R
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.core.ApiClient
import com.syvonor.locksmith.ui.OrderDetailActivity
import okhttp3.OkHttpClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/** Helpers of the orders tests. */
object Kit {
    /** Waits until no API call is in flight and their answers have been handled. */
    fun settle() {
        // Reads the static backing field that Kotlin generates for a by-lazy property, so the wait
        // below watches the same client the app sends with. Taking value builds that client if
        // nothing has built it yet.
        val f = ApiClient::class.java.getDeclaredField("http\$delegate").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val http = (f.get(null) as Lazy<OkHttpClient>).value
        Stand.waitFor { http.dispatcher.runningCallsCount() == 0 }
        // Runs after the wait so that callbacks posted by the finished calls are handled.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The row view at [i], laid out as on screen. */
    fun RecyclerView.row(i: Int): View {
        // Without an exact measure and layout pass the RecyclerView has no attached children, so
        // findViewHolderForAdapterPosition gives null and the !! throws. It also gives null for a
        // row outside the 1080 by 1920 area.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Opens the order detail of [id] and waits until it shows [status]. */
    fun openDetail(id: Long, status: String): OrderDetailActivity {
        val i = Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity::class.java).putExtra("order_id", id)
        val act = Robolectric.buildActivity(OrderDetailActivity::class.java, i).setup().get()
        Stand.waitFor { act.text(R.id.tvStatus) == status }
        return act
    }

    fun android.app.Activity.text(id: Int): String = findViewById<android.widget.TextView>(id).text.toString()

    /**
     * The pair order fixes the order buttons() reports, and tests compare that result as a list.
     */
    private val BUTTONS = listOf(
        R.id.btnAccept to "accept", R.id.btnReject to "reject", R.id.btnArrive to "arrive", R.id.btnDial to "dial",
        R.id.btnNavigate to "navigate", R.id.btnComplete to "complete", R.id.btnCancel to "cancel",
    )

    /** The action buttons the detail shows. */
    fun android.app.Activity.buttons(): List<String> =
        BUTTONS.filter { findViewById<View>(it.first).visibility == View.VISIBLE }.map { it.second }

    fun android.app.Activity.click(id: Int) = findViewById<View>(id).performClick()
}
