package com.syvonor.locksmith.ui.profile

import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.syvonor.locksmith.core.DistrictRepo

/** 一键定位：走 DistrictRepo 重新定位并刷新片区 */
suspend fun ProfileFragment.relocateDistrict(act: FragmentActivity) {
    val d = DistrictRepo.relocateAndFetch(act)
    // A null result or one without a district renders nothing and shows no toast.
    if (d != null && d.hasDistrict) {
        renderDistrict(d)
        Toast.makeText(requireContext(), "片区已更新", Toast.LENGTH_SHORT).show()
    }
}
