/*
 * Checks by reflection that every binding class under databinding/ inflates its layout without
 * error.
 */
package com.syvonor.locksmith

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.view.ContextThemeWrapper
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ViewBindingsTest {
    /** Each binding class in databinding/ inflates the layout it names and finds every view it binds. */
    @Test fun everyBindingBindsItsLayout() {
        // The app theme is applied so that views needing theme attributes can inflate.
        val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Locksmith))
        // The path is relative to the working directory of the test run. If the directory is
        // missing, list() gives null and the test fails at the !!. At least 25 names are required,
        // so a wrong or thinned directory can't pass with nothing checked.
        val names = File("src/main/java/com/syvonor/locksmith/databinding").list()!!.map { it.removeSuffix(".java") }
        assertTrue(names.size >= 25)
        val failed = names.mapNotNull { name ->
            runCatching {
                val cls = Class.forName("com.syvonor.locksmith.databinding.$name")
                // Calls the static inflate(inflater, parent, attach) with no parent. A failure
                // inside arrives wrapped, so its cause is reported. All failures are gathered and
                // compared against an empty list, so one run names every one of them.
                cls.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType)
                    .invoke(null, inflater, null, false)
            }.exceptionOrNull()?.let { "$name: ${it.cause ?: it}" }
        }
        assertEquals(emptyList<String>(), failed)
    }
}
