package com.syvonor.locksmith.mall

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.syvonor.locksmith.R
import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.core.MallConfig
import com.syvonor.locksmith.stub.accounts
import com.syvonor.locksmith.ui.mall.MallActivity
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

/** Opens the mall as the main shell does: the entry config fetched, then MallActivity started. */
fun openMall(supplier: Int = 1, shop: Int = 1): MallActivity {
    Stand.backend.accounts.supplierMall = supplier
    Stand.backend.accounts.myShop = shop
    runBlocking { MallConfig.fetch(force = true) }
    return Robolectric.buildActivity(MallActivity::class.java).setup().get()
}

fun FragmentActivity.tab(tag: String): Fragment = supportFragmentManager.findFragmentByTag(tag)!!
fun <T : View> Fragment.find(id: Int): T = requireView().findViewById(id)
fun Fragment.list(): RecyclerView = find(R.id.recycler)

/** What pulling the list down does. */
fun Fragment.pullToRefresh() {
    val field = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
    (field.get(find(R.id.swipe)) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
}

/** Lets frames run so that lists lay out their rows. */
fun settle() = ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)

/** Every text shown in a view and its children. */
fun texts(v: View): String = when (v) {
    is TextView -> v.text.toString()
    is ViewGroup -> (0 until v.childCount).joinToString(" ") { texts(v.getChildAt(it)) }
    else -> ""
}

/** The row at [pos], laid out. */
fun RecyclerView.row(pos: Int): View {
    scrollToPosition(pos)
    var v: View? = null
    Stand.waitFor { settle(); v = findViewHolderForAdapterPosition(pos)?.itemView; v != null }
    return v!!
}

fun RecyclerView.waitCount(n: Int) = Stand.waitFor { adapter!!.itemCount == n }

fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog
fun waitDialog() = Stand.waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
fun toast(): String? = ShadowToast.getTextOfLatestToast()
fun waitToast(text: String) = Stand.waitFor { toast() == text }

/** Taps the entry of the latest list dialog whose label starts with [label]. */
fun chooseItem(label: String) {
    val lv = dialog().listView
    val i = (0 until lv.adapter.count).first { lv.adapter.getItem(it).toString().startsWith(label) }
    lv.performItemClick(lv.adapter.getView(i, null, lv), i, i.toLong())
    settle()
}

fun clickButton(which: Int) {
    dialog().getButton(which).performClick()
    settle()
}
