package com.syvonor.locksmith

import android.os.Looper
import com.syvonor.locksmith.core.Session
import com.syvonor.locksmith.stub.Account
import com.syvonor.locksmith.stub.Backend
import com.syvonor.locksmith.stub.createAccount
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The stand-in backend, started once per test JVM on a free loopback port; [fresh] empties it. */
object Stand {
    val backend: Backend by lazy { Backend().also { it.start(0) } }

    /** Empties the backend and points the app at it. */
    fun fresh(): Backend {
        backend.reset()
        Session.baseUrl = "http://127.0.0.1:${backend.port}/"
        return backend
    }

    /** An account on the backend with a confirmed district, logged in on the app as login does. */
    fun loggedIn(phone: String = "13800000001", password: String = "123456", district: String = "110105"): Account {
        val a = backend.createAccount("张师傅", "110101199001011234", phone, password)
        a.district = com.syvonor.locksmith.stub.DISTRICTS.first { it.code == district }
        a.token = "token-$phone"
        Session.saveLogin(a.token!!, a.id, a.name, a.phone, a.status, 1, 1)
        return a
    }

    /** Runs what is queued on the main looper. */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits until a toast with this text has shown. */
    fun waitToast(text: String) = try {
        waitFor { ShadowToast.showedToast(text) }
    } catch (e: AssertionError) {
        throw AssertionError("toast \"$text\" not shown; latest: ${ShadowToast.getTextOfLatestToast()}")
    }

    /** Runs the main looper until [done] holds (network answers arrive on other threads). */
    fun waitFor(timeoutMs: Long = 15_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("condition not met in ${timeoutMs}ms")
            Thread.sleep(10)
        }
    }
}
