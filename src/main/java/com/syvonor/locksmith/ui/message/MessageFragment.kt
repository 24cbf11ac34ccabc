/*
 * Inflates the message page, fills its notice line with fixed text about free lead service during
 * the pilot, and shows the empty-state view, since no messages are loaded here.
 */
package com.syvonor.locksmith.ui.message

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.syvonor.locksmith.R

/**
 * 消息中心：目前为公示占位。
 */
class MessageFragment : Fragment() {

    private lateinit var tvEmpty: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val v = inflater.inflate(R.layout.fragment_message, container, false)
        v.findViewById<TextView>(R.id.tvNotice).text = "📢 平台试点阶段，线索服务免费，后续如有收费调整将提前公告。"
        tvEmpty = v.findViewById(R.id.tvEmpty)
        // Set visible without any condition, because no message list exists to hide it.
        tvEmpty.visibility = View.VISIBLE
        return v
    }
}
