/*
 * Downloads episodes for offline playback from a foreground service. A start intent carries a JSON
 * task, which becomes a lazily started coroutine job keyed by subject id and episode, with a
 * two-permit semaphore limiting how many run at once. Each job fetches either an HLS playlist with
 * its keys and segments, using four parallel workers, or a single MP4 into a staging directory. It
 * then writes danmaku.json and meta.json there and renames the directory to
 * offline/<subjectId>/<ep>. Progress goes out as JSON through the static progressListener and is
 * mirrored in the notification. The shared jobs map decides when the service stops, and the
 * companion helpers read or delete finished episodes without a running service.
 */
package com.norneria.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONArray
import org.json.JSONObject

class OfflineDownloadService : Service() {

    companion object {
        const val ACTION_START = "com.norneria.app.ACTION_START_DOWNLOAD"
        const val ACTION_CANCEL = "com.norneria.app.ACTION_CANCEL_DOWNLOAD"
        const val EXTRA_PAYLOAD = "payload" // JSON-encoded task
        const val EXTRA_KEY = "key"         // subjectId_ep

        private const val CHANNEL_ID = "anime97_offline_dl"
        /**
         * NOTIF_ID is shared by the foreground notification and every progress update, so each
         * update replaces the last; DONE_NOTIF_ID is used only for the completion notice.
         */
        private const val NOTIF_ID = 9701
        private const val DONE_NOTIF_ID = 9702

        /**
         * Invoked from IO threads, including several segment workers at once, so a listener must
         * tolerate concurrent calls; Volatile makes a newly set listener visible to them.
         */
        @Volatile
        var progressListener: ((String) -> Unit)? = null

        /**
         * Creates the directory if needed on each call; finished episodes and the _tmp staging
         * directories all live under it.
         */
        fun offlineRoot(ctx: Context): File =
            File(ctx.filesDir, "offline").apply { mkdirs() }

        /** JSON list of all completed episodes (meta.json of every subjectId/ep directory). */
        fun listCompletedJson(ctx: Context): String {
            val root = offlineRoot(ctx)
            val arr = JSONArray()
            // Only two levels are scanned. A staging directory such as offline/12_3_tmp holds
            // files rather than episode subdirectories, so an unfinished download is never listed.
            root.listFiles()?.forEach { show ->
                if (!show.isDirectory) return@forEach
                show.listFiles()?.forEach { epDir ->
                    val meta = File(epDir, "meta.json")
                    if (meta.exists()) {
                        // A meta.json that is not valid JSON is skipped rather than failing the
                        // whole list.
                        try {
                            arr.put(JSONObject(meta.readText()))
                        } catch (_: Exception) {
                        }
                    }
                }
            }
            return arr.toString()
        }

        fun deleteEpisode(ctx: Context, subjectId: Long, ep: Int) {
            // Touches only the finished directory; a job downloading the same episode is not
            // cancelled here.
            val dir = File(offlineRoot(ctx), "$subjectId/$ep")
            if (dir.exists()) dir.deleteRecursively()
        }

        fun readDanmaku(ctx: Context, subjectId: Long, ep: Int): String {
            val f = File(offlineRoot(ctx), "$subjectId/$ep/danmaku.json")
            // An episode that is missing, or was saved without danmaku, yields an empty JSON
            // array.
            return if (f.exists()) f.readText() else "[]"
        }
    }

    /**
     * SupervisorJob keeps one failed download from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Keys look like "12_3" for subject 12, episode 3. The map holds jobs still waiting on the
     * semaphore as well as running ones, and checkIdleStop relies on that.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    // Limit how many episodes download concurrently (each episode fetches segments in parallel).
    private val episodeSemaphore = Semaphore(2)
    private var lastStartId = 0

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Shares the service lock with checkIdleStop, so a new job cannot be added between the
     * emptiness check and stopSelf.
     */
    @Synchronized
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        lastStartId = startId
        when (intent?.action) {
            ACTION_START -> {
                val payload = intent?.getStringExtra(EXTRA_PAYLOAD) ?: return START_NOT_STICKY
                try {
                    val obj = JSONObject(payload)
                    // getLong, getInt and getString throw on a missing field and the catch below
                    // swallows it, so a task without subjectId, ep or streamUrl is dropped
                    // silently; the other fields have defaults.
                    val subjectId = obj.getLong("subjectId")
                    val ep = obj.getInt("ep")
                    val title = obj.optString("title", "番剧")
                    val cover = obj.optString("cover", "")
                    val streamUrl = obj.getString("streamUrl")
                    val isHls = obj.optBoolean("isHls", true)
                    val danmakuJson = obj.optString("danmakuJson", "[]")
                    val key = "${subjectId}_$ep"
                    // A second start for an episode that is already queued or downloading is
                    // ignored rather than restarted.
                    if (jobs.containsKey(key)) return START_NOT_STICKY
                    // Progress 0 makes buildNotification show an indeterminate bar while the job
                    // waits.
                    startForegroundSafe("已加入缓存队列：$title 第 $ep 集", 0)
                    // The job starts only once it is in jobs, so its finally always finds its key.
                    val job = scope.launch(start = CoroutineStart.LAZY) {
                        // Only two episodes pass here at a time; the rest stay suspended and still
                        // count in jobs.
                        episodeSemaphore.acquire()
                        try {
                            runDownload(key, subjectId, ep, title, cover, streamUrl, isHls, danmakuJson)
                        } finally {
                            episodeSemaphore.release()
                        }
                    }
                    jobs[key] = job
                    job.start()
                } catch (e: Exception) {
                    // ignore invalid payload
                }
            }
            ACTION_CANCEL -> {
                val key = intent?.getStringExtra(EXTRA_KEY) ?: return START_NOT_STICKY
                // A queued job stops waiting on the semaphore. A running job stops at its next
                // ensureActive or suspension point, and its own finally then finds the key already
                // gone.
                jobs.remove(key)?.cancel()
                val parts = key.split("_")
                // "12_3" gives subjectId 12 and ep 3, and an unparsable part falls back to 0 or 1.
                // A running job may emit a second cancelled event from its own catch, with the
                // title filled in.
                if (parts.size == 2) {
                    val subjectId = parts[0].toLongOrNull() ?: 0L
                    val ep = parts[1].toIntOrNull() ?: 1
                    emitProgress(subjectId, ep, "", "", 0, "cancelled", 0)
                }
                // Stops the service if this was the last job; a job that was running calls this
                // again from its finally.
                checkIdleStop()
            }
        }
        return START_NOT_STICKY
    }

    private suspend fun runDownload(
        key: String,
        sid: Long,
        ep: Int,
        title: String,
        cover: String,
        streamUrl: String,
        isHls: Boolean,
        danmakuJson: String,
    ) {
        // Staging in a sibling _tmp directory keeps a half-downloaded episode out of <sid>/<ep>,
        // where listCompletedJson looks. Leftovers from an earlier attempt are wiped first.
        val finalDir = File(offlineRoot(this), "$sid/$ep")
        val tmpDir = File(offlineRoot(this), "${sid}_${ep}_tmp")
        tmpDir.deleteRecursively()
        tmpDir.mkdirs()
        try {
            val bytesTotal = if (isHls) {
                downloadHls(sid, ep, title, cover, streamUrl, tmpDir)
            } else {
                downloadDirectMp4(sid, ep, title, cover, streamUrl, tmpDir)
            }
            // danmaku
            File(tmpDir, "danmaku.json").writeText(danmakuJson)
            // Becomes one entry of listCompletedJson. For HLS, bytes counts segment bytes only.
            val meta = JSONObject().apply {
                put("key", key)
                put("subjectId", sid)
                put("ep", ep)
                put("title", title)
                put("cover", cover)
                put("isHls", isHls)
                put("bytes", bytesTotal)
                put("savedAt", System.currentTimeMillis())
            }
            File(tmpDir, "meta.json").writeText(meta.toString())
            // atomic move
            finalDir.deleteRecursively()
            finalDir.parentFile?.mkdirs()
            tmpDir.renameTo(finalDir)
            emitProgress(sid, ep, title, cover, 100, "done", bytesTotal)
            // Its own id, so stopForeground in checkIdleStop does not remove it.
            updateNotification("缓存完成：$title 第 $ep 集", 100, DONE_NOTIF_ID)
        } catch (e: CancellationException) {
            // This branch precedes the general Exception one, which would also match, so
            // cancellation reports cancelled rather than error.
            tmpDir.deleteRecursively()
            emitProgress(sid, ep, title, cover, 0, "cancelled", 0)
        } catch (e: Exception) {
            tmpDir.deleteRecursively()
            emitProgress(sid, ep, title, cover, 0, "error", 0)
        } finally {
            // Runs after success, failure and cancellation; removing the key before checkIdleStop
            // lets the last job to finish stop the service.
            jobs.remove(key)
            checkIdleStop()
        }
    }

    /**
     * Returns the media playlist URL and its body. A master playlist, one with #EXT-X-STREAM-INF,
     * is followed to its highest-BANDWIDTH variant, recursing until no variants remain.
     */
    private suspend fun resolveMediaM3u8(urlStr: String): Pair<String, String> {
        val body = fetchText(urlStr)
        val lines = body.lines()
        if (lines.any { it.trim().startsWith("#EXT-X-STREAM-INF") }) {
            var bestUrl = ""
            var bestBw = -1L
            for (i in lines.indices) {
                val line = lines[i].trim()
                if (line.startsWith("#EXT-X-STREAM-INF")) {
                    // A variant without BANDWIDTH counts as 0. With >=, a later variant wins a
                    // tie, so 800000 then 1500000 then 1500000 picks the third.
                    val bw = Regex("""BANDWIDTH=(\d+)""", RegexOption.IGNORE_CASE)
                        .find(line)?.groupValues?.get(1)?.toLongOrNull() ?: 0L
                    var next = ""
                    // The variant's URI is the first following line that is neither blank nor a
                    // tag.
                    for (j in (i + 1) until lines.size) {
                        val l = lines[j].trim()
                        if (l.isNotEmpty() && !l.startsWith("#")) { next = l; break }
                    }
                    if (next.isNotEmpty() && bw >= bestBw) {
                        bestBw = bw
                        bestUrl = URL(URL(urlStr), next).toString()
                    }
                }
            }
            if (bestUrl.isNotEmpty()) return resolveMediaM3u8(bestUrl)
        }
        // A playlist without variants, or whose variants have no URI line, is returned unchanged.
        return urlStr to body
    }

    private suspend fun downloadHls(
        sid: Long,
        ep: Int,
        title: String,
        cover: String,
        m3u8Url: String,
        outDir: File,
    ): Long = coroutineScope {
        // Builds localLines so the saved index.m3u8 points at files in outDir. Blank lines and
        // tags are kept, tags have any URI="..." value swapped for a local key name, and every
        // other line is taken as a segment URL.
        val (resolved, body) = resolveMediaM3u8(m3u8Url)
        val baseUrl = URL(resolved)
        val segUrls = ArrayList<Pair<String, File>>() // url -> local file
        val keyUrlMap = LinkedHashMap<String, String>() // absoluteKeyUrl -> localKeyName
        val localLines = ArrayList<String>()
        for (line in body.lines()) {
            val trimmed = line.trim()
            if (trimmed.isEmpty()) {
                localLines.add(line)
                continue
            }
            if (trimmed.startsWith("#")) {
                // rewrite URI="..." attributes of tags (e.g. EXT-X-KEY) to local files
                val rewrittenLine = Regex("""URI="([^"]+)"""").replace(line) { mr ->
                    val absKey = URL(baseUrl, mr.groupValues[1]).toString()
                    // One file per distinct absolute key URL, so a key repeated across many tags
                    // is fetched once; names run key_0.bin, key_1.bin in order of first
                    // appearance.
                    val localKey = keyUrlMap.getOrPut(absKey) { "key_${keyUrlMap.size}.bin" }
                    "URI=\"$localKey\""
                }
                localLines.add(rewrittenLine)
                continue
            }
            val absUrl = URL(baseUrl, trimmed).toString()
            // Segment names follow playlist order and match the index in segUrls.
            val localName = "seg_${segUrls.size}.ts"
            segUrls.add(absUrl to File(outDir, localName))
            localLines.add(localName)
        }
        // A playlist with only tags fails here, and runDownload reports it as error.
        if (segUrls.isEmpty()) throw IllegalStateException("No segments found")
        // Download keys
        for ((absKey, localKey) in keyUrlMap) {
            downloadFileWithRetry(absKey, File(outDir, localKey))
        }
        // Download segments in parallel
        val total = segUrls.size
        val done = AtomicInteger(0)
        val sizeAcc = AtomicLong(0)
        // Each worker takes the next index with getAndIncrement, so every segment goes to exactly
        // one worker.
        val cursor = AtomicInteger(0)
        val workers = 4
        val jobsList = (0 until workers).map {
            async(Dispatchers.IO) {
                while (isActive) {
                    val idx = cursor.getAndIncrement()
                    if (idx >= total) break
                    val (url, f) = segUrls[idx]
                    val n = downloadFileWithRetry(url, f)
                    val accumulated = sizeAcc.addAndGet(n)
                    val d = done.incrementAndGet()
                    // With 10 segments, reports come after 3, 6, 9 and 10 done, showing 29, 59, 89
                    // and 99 percent. The value is floored at 1 and capped at 99, leaving 100 for
                    // the done event.
                    if (d % 3 == 0 || d == total) {
                        val pct = (d * 99 / total).coerceIn(1, 99)
                        emitProgress(sid, ep, title, cover, pct, "downloading", accumulated)
                        updateNotification("正在缓存 $title 第 $ep 集 ($pct%)", pct)
                    }
                }
            }
        }
        // awaitAll rethrows the first worker failure, which fails this scope and cancels the other
        // workers.
        jobsList.awaitAll()
        // Write rewritten playlist
        File(outDir, "index.m3u8").writeText(localLines.joinToString("\n"))
        sizeAcc.get()
    }

    private suspend fun downloadDirectMp4(
        sid: Long,
        ep: Int,
        title: String,
        cover: String,
        streamUrl: String,
        outDir: File,
    ): Long {
        val outFile = File(outDir, "video.mp4")
        val conn = (URL(streamUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 30000
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36")
        }
        // Without a Content-Length this is -1, and every report then shows 50 percent.
        val total = conn.contentLengthLong
        var read = 0L
        var lastReport = 0L
        conn.inputStream.use { input ->
            FileOutputStream(outFile).use { out ->
                val buf = ByteArray(32 * 1024)
                while (true) {
                    // Cancellation is checked between reads, because a blocking read does not
                    // notice it.
                    coroutineContext.ensureActive()
                    val n = input.read(buf)
                    if (n <= 0) break
                    out.write(buf, 0, n)
                    read += n
                    val now = System.currentTimeMillis()
                    // Reports at most about every 500 ms: 30 MB read of 120 MB gives 30*99/120 =
                    // 24 percent.
                    if (now - lastReport > 500) {
                        val pct = if (total > 0) ((read * 99 / total).toInt().coerceIn(1, 99)) else 50
                        emitProgress(sid, ep, title, cover, pct, "downloading", read)
                        updateNotification("正在缓存 $title 第 $ep 集 ($pct%)", pct)
                        lastReport = now
                    }
                }
            }
        }
        conn.disconnect()
        return read
    }

    /**
     * Reads the whole body as UTF-8 text; used by resolveMediaM3u8 for playlists.
     */
    private fun fetchText(urlStr: String): String {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            connectTimeout = 12000
            readTimeout = 15000
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36")
        }
        val text = conn.inputStream.bufferedReader().use { it.readText() }
        conn.disconnect()
        return text
    }

    /**
     * Tries up to three times, waiting 400, 800, then 1200 ms after each failure; the last wait
     * comes before the error is rethrown.
     */
    private suspend fun downloadFileWithRetry(urlStr: String, target: File): Long {
        var lastErr: Exception? = null
        repeat(3) { attempt ->
            coroutineContext.ensureActive()
            try {
                val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 12000
                    readTimeout = 20000
                    setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36")
                }
                // A non-2xx status counts as a failed attempt and is retried like a network error.
                if (conn.responseCode !in 200..299) {
                    conn.disconnect()
                    throw IllegalStateException("HTTP ${conn.responseCode}")
                }
                var size = 0L
                // Each attempt overwrites target, so a partial file from a failed attempt is
                // replaced.
                conn.inputStream.use { input ->
                    target.outputStream().use { out ->
                        val buf = ByteArray(16 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n <= 0) break
                            out.write(buf, 0, n)
                            size += n
                        }
                    }
                }
                conn.disconnect()
                return size
            } catch (e: Exception) {
                lastErr = e
                delay(400 * (attempt + 1).toLong())
            }
        }
        throw lastErr ?: IllegalStateException("Segment download failed")
    }

    /**
     * In this service, status is downloading, done, cancelled or error.
     */
    private fun emitProgress(
        sid: Long,
        ep: Int,
        title: String,
        cover: String,
        pct: Int,
        status: String,
        bytes: Long,
    ) {
        val payload = JSONObject().apply {
            put("subjectId", sid)
            put("ep", ep)
            put("title", title)
            put("cover", cover)
            put("progress", pct)
            put("status", status)
            put("bytes", bytes)
        }.toString()
        progressListener?.invoke(payload)
    }

    @Synchronized
    private fun checkIdleStop() {
        // Foreground state and the service are dropped only when no download, running or queued,
        // remains. Locked with onStartCommand, and stopping by the last start id keeps a start that
        // Android has sent but not yet delivered from being lost.
        if (jobs.isEmpty()) {
            // STOP_FOREGROUND_REMOVE also clears the NOTIF_ID notification.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf(lastStartId)
        }
    }

    /**
     * Channels exist only from Android O, and an existing channel is left as it is.
     */
    private fun ensureChannel() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "番剧离线缓存", NotificationManager.IMPORTANCE_LOW)
                )
            }
        }
    }

    /**
     * Progress 0 shows an indeterminate bar, and 100 makes the notification dismissible.
     */
    private fun buildNotification(text: String, progress: Int): Notification {
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("97anime 离线缓存")
            .setContentText(text)
            .setOnlyAlertOnce(true)
            .setOngoing(progress < 100)
            .setProgress(100, progress, progress == 0)
            .build()
    }

    private fun startForegroundSafe(text: String, progress: Int) {
        val n = buildNotification(text, progress)
        // From Android Q the foreground service type is passed, here data sync.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIF_ID, n)
        }
    }

    /**
     * Defaults to the foreground notification's id, replacing its text and bar.
     */
    private fun updateNotification(text: String, progress: Int, id: Int = NOTIF_ID) {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(id, buildNotification(text, progress))
    }

    override fun onDestroy() {
        // Cancels every queued and running job. Their finally blocks still remove keys, and their
        // catch reports cancelled.
        scope.cancel()
        super.onDestroy()
    }
}
