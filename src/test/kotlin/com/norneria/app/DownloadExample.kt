package com.norneria.app

import android.content.Intent
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The start: does the host's part for one episode. Robolectric creates the service, which gets an
 * ACTION_START intent with -Dpayload=JSON; each event is printed until the episode ends, then the
 * saved list and the episode's danmaku. Not run by a plain `mvn test` (see README).
 */
@RunWith(RobolectricTestRunner::class)
class DownloadExample {
    @Test
    fun download() {
        val payload = System.getProperty("payload") ?: error("give the episode as -Dpayload=JSON")
        val ended = LinkedBlockingQueue<String>()
        OfflineDownloadService.progressListener = { event ->
            println(event)
            if (JSONObject(event).getString("status") in setOf("done", "error", "cancelled")) ended.add(event)
        }
        val intent = Intent(OfflineDownloadService.ACTION_START).putExtra(OfflineDownloadService.EXTRA_PAYLOAD, payload)
        val service = Robolectric.buildService(OfflineDownloadService::class.java, intent).create().startCommand(0, 1).get()
        ended.poll(10, TimeUnit.MINUTES) ?: error("the episode did not end")
        val episode = JSONObject(payload)
        println(OfflineDownloadService.listCompletedJson(service))
        println(OfflineDownloadService.readDanmaku(service, episode.getLong("subjectId"), episode.getInt("ep")))
    }
}
