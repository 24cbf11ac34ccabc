/*
 * Streams zeroed PCM chunks through AsrWsClient to the backend's speech socket and logs each
 * listener callback as a short string, so one list comparison checks the whole callback order. One
 * test runs start, audio and end, then checks the stored record. The other sends audio before any
 * start and then connects after logout.
 */
package com.syvonor.locksmith.shortvideo

import com.syvonor.locksmith.Stand
import com.syvonor.locksmith.asr.AsrWsClient
import com.syvonor.locksmith.asr.CallAudioSource
import com.syvonor.locksmith.core.Session
import com.syvonor.locksmith.stub.shortVideos
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** AsrWsClient against the stand-in /ws/asr, fed PCM frames as CallAudioSource would (AudioRecord can't capture here). */
@RunWith(RobolectricTestRunner::class)
class AsrTest {
    @Before fun setUp() { Stand.fresh() }

    /**
     * JUnit builds a new instance for each test, so this list starts empty every time.
     */
    private val events = mutableListOf<String>()

    private fun client() = AsrWsClient(AsrWsClient.buildUrl(), object : AsrWsClient.Listener {
        override fun onOpen() { events += "open" }
        override fun onReady(sessionId: String?) { events += "ready $sessionId" }
        override fun onPartial(text: String, seq: Int) { events += "partial $seq" }
        override fun onFinal(text: String, utterancesJson: String, logid: String, audioMs: Int, recordId: Long) {
            events += "final $audioMs ms record $recordId $utterancesJson"
        }
        override fun onError(code: String, message: String) { events += "error $code" }
        override fun onClosed(code: Int, reason: String) { events += "closed $code" }
        override fun onFailure(message: String) { events += "failure" }
    })

    @Test fun streamsACall() {
        val a = Stand.loggedIn()
        val asr = client()
        asr.connect()
        asr.sendStart(1001L)
        // Five chunks give partials 1 to 5, and the final reports 1000 ms, 200 ms per chunk.
        repeat(5) { asr.sendAudio(ByteArray(CallAudioSource.CHUNK_BYTES)) }
        asr.sendEnd()
        Stand.waitFor { events.any { it.startsWith("final") } }
        assertEquals(
            listOf("open", "ready asr-1", "partial 1", "partial 2", "partial 3", "partial 4", "partial 5", "final 1000 ms record 1 []"),
            events,
        )
        // Exactly one record is stored, tied to the logged-in account and the order id passed to
        // sendStart.
        val rec = Stand.backend.shortVideos.asrRecords.single()
        assertEquals(a.id, rec.locksmithId)
        assertEquals(1001L, rec.orderId)
        asr.close()
    }

    @Test fun errors() {
        Stand.loggedIn()
        val asr = client()
        asr.connect()
        // Audio and end before sendStart each draw NOT_STARTED; the socket stays open until
        // close() yields code 1000.
        asr.sendAudio(ByteArray(CallAudioSource.CHUNK_BYTES))
        asr.sendEnd()
        Stand.waitFor { events.size == 3 }
        asr.close()
        Stand.waitFor { events.size == 4 }
        assertEquals(listOf("open", "error NOT_STARTED", "error NOT_STARTED", "closed 1000"), events)

        events.clear()
        Session.logout()
        client().connect()
        // Without a session the server sends UNAUTHORIZED and closes with 4401, so the wait is on
        // that close.
        Stand.waitFor { events.lastOrNull() == "closed 4401" }
        assertEquals(listOf("open", "error UNAUTHORIZED", "closed 4401"), events)
    }
}
