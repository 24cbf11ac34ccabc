package com.syvonor.locksmith.ui.profile

import android.widget.Toast
import com.syvonor.locksmith.core.Session
import com.syvonor.locksmith.core.WorkStatusRepo

/** 保存接单半径（走 WorkStatusRepo） */
suspend fun ProfileFragment.saveRadius(km: Int) {
    val ok = WorkStatusRepo.setRadius(km)
    if (ok) {
        // The field and toast show Session.radiusKm rather than km, which may differ from the
        // input.
        etRadius.setText(Session.radiusKm.toString())
        Toast.makeText(requireContext(), "接单半径已设为 ${Session.radiusKm} 公里", Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(requireContext(), "保存失败，请检查网络", Toast.LENGTH_SHORT).show()
    }
}
