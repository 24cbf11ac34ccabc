package com.syvonor.locksmith.ui.profile

import android.widget.Toast
import com.syvonor.locksmith.core.DistrictRepo

/** 确认级联所选片区（走 DistrictRepo） */
suspend fun ProfileFragment.confirmPickedDistrict(prov: String, city: String, dist: String, code: String) {
    val d = DistrictRepo.confirmDistrict(prov, city, dist, code)
    // A null result or one without a district leaves the current display unchanged, with no toast.
    if (d != null && d.hasDistrict) {
        renderDistrict(d)
        Toast.makeText(requireContext(), "片区已切换", Toast.LENGTH_SHORT).show()
    }
}
