/*
 * Runs the real OfflineDownloadService under Robolectric against a local HttpServer that answers
 * each request with the string stored under its path in files, counting hits per path. Each test
 * fills files, starts the service with a JSON payload, then reads the status events that the
 * progressListener set in setUp pushes into events. Tests then check the folders under
 * filesDir/offline and the companion list, delete and danmaku calls. The listener must be set
 * before any start, and tearDown clears it so it does not outlive the test.
 */
package com.norneria.app

import android.content.Intent
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Job
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs the real service as its host does, against a static HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class OfflineDownloadServiceTest {
    private val files = ConcurrentHashMap<String, String>()
    private val hits = ConcurrentHashMap<String, AtomicInteger>()
    /**
     * When a request for holdPath arrives, held is counted down so the test knows the download is
     * mid-request, and that handler then waits on release; while holdPath stays empty no request
     * path matches.
     */
    private val release = CountDownLatch(1)
    private val held = CountDownLatch(1)
    private var holdPath = ""
    private val events = LinkedBlockingQueue<JSONObject>()
    private lateinit var server: HttpServer
    private lateinit var base: String

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Each request runs on its own pooled thread, so a handler parked on release does not
        // stall the server.
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex -> serve(ex) }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        OfflineDownloadService.progressListener = { events.add(JSONObject(it)) }
    }

    @After
    fun tearDown() {
        // Releasing first lets any handler still parked on holdPath return at once instead of
        // waiting out its 20 seconds.
        release.countDown()
        server.stop(0)
        OfflineDownloadService.progressListener = null
    }

    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path
        hits.getOrPut(path) { AtomicInteger() }.incrementAndGet()
        if (path == holdPath) {
            held.countDown()
            release.await(20, TimeUnit.SECONDS)
        }
        val body = files[path]?.toByteArray() // a path with no file answers 500
        // A length of -1 tells HttpExchange there is no body, which is how missing files become
        // bodiless 500s.
        ex.sendResponseHeaders(if (body == null) 500 else 200, body?.size?.toLong() ?: -1)
        body?.let { ex.responseBody.write(it) }
        ex.close()
    }

    private fun payload(sid: Long, ep: Int, path: String, isHls: Boolean = true, danmaku: String = "[]") =
        JSONObject().put("subjectId", sid).put("ep", ep).put("title", "T$sid").put("streamUrl", base + path)
            .put("isHls", isHls).put("danmakuJson", danmaku).toString()

    private fun startIntent(payload: String?) = Intent(OfflineDownloadService.ACTION_START)
        .apply { payload?.let { putExtra(OfflineDownloadService.EXTRA_PAYLOAD, it) } }

    private fun start(payload: String?): OfflineDownloadService =
        Robolectric.buildService(OfflineDownloadService::class.java, startIntent(payload)).create().startCommand(0, 1).get()

    /**
     * Skips any number of downloading events and fails on the first other status; for example,
     * awaiting done over downloading, downloading, error throws on error.
     */
    private fun await(status: String): JSONObject {
        while (true) {
            val e = events.poll(20, TimeUnit.SECONDS) ?: throw AssertionError("no $status event")
            if (e.getString("status") == status) return e
            if (e.getString("status") != "downloading") throw AssertionError("expected $status, got $e")
        }
    }

    private fun saveMp4(sid: Long, ep: Int, danmaku: String = "[]"): OfflineDownloadService {
        files["/v$sid.mp4"] = "video-$sid"
        val service = start(payload(sid, ep, "/v$sid.mp4", isHls = false, danmaku = danmaku))
        await("done")
        return service
    }

    private fun root(service: OfflineDownloadService) = File(service.filesDir, "offline")

    @Test
    fun hlsEpisodeSavesHighestVariantWithKeysAndSegments() {
        // Of the two variants, only the 2000000-bandwidth one is served, and its relative URI
        // resolves against the master URL to /hi/media.m3u8.
        files["/master.m3u8"] = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=900000\nlow.m3u8\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=2000000\nhi/media.m3u8\n"
        // The key and segment URIs are relative to the variant playlist, so they resolve under
        // /hi/.
        files["/hi/media.m3u8"] = "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"k.key\"\n#EXTINF:2,\na.ts\n#EXTINF:2,\nb.ts\n#EXT-X-ENDLIST"
        files["/hi/k.key"] = "0123456789abcdef"
        files["/hi/a.ts"] = "AAAA"
        files["/hi/b.ts"] = "BBBBBB"
        val service = start(payload(3, 2, "/master.m3u8", danmaku = """[{"t":1}]"""))

        // 10 is 4 bytes of a.ts plus 6 of b.ts; the 16 key bytes are not counted.
        assertEquals(10, await("done").getLong("bytes"))
        val dir = File(root(service), "3/2")
        assertEquals(
            "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128,URI=\"key_0.bin\"\n#EXTINF:2,\nseg_0.ts\n#EXTINF:2,\nseg_1.ts\n#EXT-X-ENDLIST",
            File(dir, "index.m3u8").readText(),
        )
        assertEquals("0123456789abcdef", File(dir, "key_0.bin").readText())
        assertEquals("AAAA", File(dir, "seg_0.ts").readText())
        assertEquals("BBBBBB", File(dir, "seg_1.ts").readText())
        assertEquals("""[{"t":1}]""", File(dir, "danmaku.json").readText())
        // No hit entry means the lower variant was never fetched.
        assertNull(hits["/low.m3u8"])
    }

    @Test
    fun mp4EpisodeSavesServedBytes() {
        val service = saveMp4(5, 1)
        assertEquals("video-5", File(root(service), "5/1/video.mp4").readText())
    }

    @Test
    fun cancelStopsRunningDownloadAndRemovesTmp() {
        files["/media.m3u8"] = "#EXTM3U\nseg.ts\n"
        files["/seg.ts"] = "SSSS"
        // Holding the only segment keeps the download running until the cancel is sent.
        holdPath = "/seg.ts"
        val service = start(payload(4, 1, "/media.m3u8"))
        assertTrue(held.await(20, TimeUnit.SECONDS))

        // The cancel key is subjectId and ep joined by an underscore, matching the key field that
        // the list returns.
        service.onStartCommand(Intent(OfflineDownloadService.ACTION_CANCEL).putExtra(OfflineDownloadService.EXTRA_KEY, "4_1"), 0, 2)
        assertEquals(4, await("cancelled").getLong("subjectId"))
        // Once the held segment is let through, the test expects a second cancelled event from the
        // download as it ends.
        release.countDown()
        await("cancelled")

        // The partial download lived in a sibling folder named key_tmp, which cancelling must
        // remove.
        assertFalse(File(root(service), "4_1_tmp").exists())
        assertEquals("[]", OfflineDownloadService.listCompletedJson(service))
        // The service stops itself with the start id of the cancel command, 2.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(2, shadowOf(service).stopSelfId)
    }

    @Test
    fun listGivesEverySavedEpisodeAndSkipsMalformedMeta() {
        saveMp4(1, 1)
        val service = saveMp4(2, 3)
        // A meta.json that fails to parse must be skipped rather than failing the whole list.
        File(root(service), "9/9").mkdirs()
        File(root(service), "9/9/meta.json").writeText("{broken")

        val list = JSONArray(OfflineDownloadService.listCompletedJson(service))
        val keys = (0 until list.length()).map { list.getJSONObject(it).getString("key") }.sorted()
        assertEquals(listOf("1_1", "2_3"), keys)
    }

    @Test
    fun deletedEpisodeIsGoneAndNotListed() {
        val service = saveMp4(6, 2)
        OfflineDownloadService.deleteEpisode(service, 6, 2)
        assertFalse(File(root(service), "6/2").exists())
        assertEquals("[]", OfflineDownloadService.listCompletedJson(service))
    }

    @Test
    fun danmakuIsReadBackOrEmpty() {
        val service = saveMp4(8, 1, danmaku = """[{"text":"hi"}]""")
        assertEquals("""[{"text":"hi"}]""", OfflineDownloadService.readDanmaku(service, 8, 1))
        assertEquals("[]", OfflineDownloadService.readDanmaku(service, 8, 2))
    }

    @Test
    fun invalidAndRepeatedStartsAreDroppedOrIgnored() {
        // A payload without streamUrl and a start without any payload must both be dropped before
        // going foreground or emitting an event.
        val noUrl = start(JSONObject().put("subjectId", 1).put("ep", 1).toString())
        val noPayload = start(null)
        assertNull(shadowOf(noUrl).lastForegroundNotification)
        assertNull(shadowOf(noPayload).lastForegroundNotification)
        assertTrue(events.isEmpty())

        files["/media.m3u8"] = "#EXTM3U\nseg.ts\n"
        files["/seg.ts"] = "SSSS"
        // Holding the playlist keeps the first download busy while a second start for the same
        // episode arrives.
        holdPath = "/media.m3u8"
        val service = start(payload(2, 1, "/media.m3u8"))
        val first = shadowOf(service).lastForegroundNotification
        assertNotNull(first)
        assertTrue(held.await(20, TimeUnit.SECONDS))
        service.onStartCommand(startIntent(payload(2, 1, "/media.m3u8")), 0, 2)
        // The same notification instance shows the repeated start posted nothing new.
        assertSame(first, shadowOf(service).lastForegroundNotification)
        release.countDown()
        await("done")
        // One playlist hit proves the repeated start launched no second download.
        assertEquals(1, hits["/media.m3u8"]!!.get())
    }

    @Test
    fun emptyPlaylistAndFailingSegmentEndInErrorWithoutFolders() {
        files["/empty.m3u8"] = "#EXTM3U\n#EXT-X-ENDLIST\n"
        files["/bad.m3u8"] = "#EXTM3U\nmissing.ts\n"
        val service = start(payload(1, 1, "/empty.m3u8"))
        await("error")
        // This start reuses the service after the first episode has already failed.
        service.onStartCommand(startIntent(payload(1, 2, "/bad.m3u8")), 0, 2)
        await("error")

        // Three hits show the failing segment was requested three times before the episode ended
        // in error.
        assertEquals(3, hits["/missing.ts"]!!.get())
        // Neither failed episode leaves a folder, tmp or final, under the offline root.
        assertEquals(0, root(service).list()!!.size)
    }

    @Test
    fun downloadEndingBeforeItIsStoredStillFreesItsKey() {
        // An unparseable stream URL makes the download fail almost at once.
        val bad = JSONObject().put("subjectId", 7).put("ep", 1).put("streamUrl", "not a url").toString()
        val controller = Robolectric.buildService(OfflineDownloadService::class.java, startIntent(bad)).create()
        // A slow put lets the failing download end before onStartCommand has stored it.
        OfflineDownloadService::class.java.getDeclaredField("jobs").apply { isAccessible = true }
            .set(controller.get(), object : ConcurrentHashMap<String, Job>() {
                // The sleep runs before the entry is stored, so the job can already have finished
                // by the time its key is put.
                override fun put(key: String, value: Job): Job? = Thread.sleep(500).let { super.put(key, value) }
            })
        val service = controller.startCommand(0, 1).get()
        await("error")
        // Getting a second error for the same key shows the early-ended download did not leave its
        // key marked as running.
        service.onStartCommand(startIntent(bad), 0, 2)
        await("error")
    }
}
