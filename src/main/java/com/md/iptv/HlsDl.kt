/*
 * The download engine. Jobs wait in one observable list and run one at a time on a background
 * thread while DownloadService keeps the process in the foreground. An HLS address (a playlist) is
 * saved as its segments joined into one .ts file; any other address is saved as it comes. Beside
 * each saved file a small .json keeps the title and poster that library reads back; ShowInfo splits
 * the title into show, season and episode.
 */
package com.md.iptv

import android.content.Context
import android.content.Intent
import android.os.Environment
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.OutputStream

/** Downloads movies and episodes (HLS or plain files) into [dir], one job at a time. */
object HlsDl {
    /** One download; state is "waiting", "running", "done", "failed" or "cancelled". */
    class Job(val id: Int, val title: String, val poster: String, val urlIn: String, val sid: Int, val eid: Int,
              val resolve: (suspend () -> String)?) {
        var state by mutableStateOf("waiting")
        var done by mutableLongStateOf(0L)
        var total by mutableLongStateOf(0L)
        var msg by mutableStateOf("")
        @Volatile internal var call: Call? = null
    }

    val jobs = mutableStateListOf<Job>()
    private var nextId = 1
    private var worker: kotlinx.coroutines.Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun dir(ctx: Context): File =
        File(ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: ctx.filesDir, "downloads").apply { mkdirs() }

    /** Queues a download; the address is [urlIn], or what [resolve] answers when the job starts. */
    fun enqueue(context: Context, title: String, urlIn: String, sid: Int, eid: Int, logo: String,
                resolve: (suspend () -> String)? = null): String {
        synchronized(this) { jobs.add(Job(nextId++, title, logo, urlIn, sid, eid, resolve)) }
        pump(context.applicationContext)
        return "Download queued: $title"
    }

    fun cancel(job: Job) {
        job.state = "cancelled"
        job.call?.cancel()
    }

    fun retry(ctx: Context, job: Job) {
        job.msg = ""; job.done = 0; job.total = 0; job.state = "waiting"
        pump(ctx.applicationContext)
    }

    /** Deletes a saved file and its record. */
    fun delete(file: File) {
        file.delete()
        File(file.path + ".json").delete()
    }

    /** The saved files, newest first. */
    fun library(ctx: Context): List<SavedFile> =
        dir(ctx).listFiles().orEmpty().filter { it.isFile && it.extension != "json" && it.extension != "part" }
            .sortedByDescending { it.lastModified() }.map { f ->
                val m = File(f.path + ".json").takeIf { it.exists() }?.let { JSONObject(it.readText()) } ?: JSONObject()
                val title = m.optString("title", f.nameWithoutExtension)
                val si = ShowInfo.parse(title)
                SavedFile(f, title, si.group, si.season, si.episode, si.label, m.optString("poster"), f.length())
            }

    // Starts the worker unless it runs; it takes waiting jobs in list order and ends (stopping the
    // service) when none is left.
    private fun pump(app: Context) = synchronized(this) {
        if (worker != null) return
        ContextCompat.startForegroundService(app, Intent(app, DownloadService::class.java))
        worker = scope.launch {
            while (true) {
                val job = synchronized(this@HlsDl) {
                    jobs.firstOrNull { it.state == "waiting" } ?: run {
                        worker = null
                        app.stopService(Intent(app, DownloadService::class.java))
                        null
                    }
                } ?: break
                run(app, job)
            }
        }
    }

    private suspend fun run(ctx: Context, job: Job) {
        job.state = "running"
        val part = File(dir(ctx), "${job.id}.part")
        try {
            val url = job.resolve?.invoke() ?: job.urlIn
            val r = open(job, url)
            var ext = Downloads.ext(url)
            part.outputStream().use { out ->
                if (url.contains(".m3u8") || r.body!!.contentType()?.subtype.orEmpty().contains("mpegurl")) {
                    ext = "ts"
                    var base = r.request.url
                    var text = r.use { it.body!!.string() }
                    // A master playlist lists variants instead of segments: the first one is taken.
                    if (text.contains("#EXT-X-STREAM-INF")) {
                        base = base.resolve(text.lines().first { it.isNotBlank() && !it.startsWith("#") }.trim())!!
                        text = open(job, base.toString()).use { it.body!!.string() }
                    }
                    val segs = text.lines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }
                    // Progress counts segments here.
                    job.total = segs.size.toLong()
                    for (s in segs) {
                        copy(job, open(job, base.resolve(s)!!.toString()), out, false)
                        if (job.state != "running") break
                        job.done++
                    }
                } else {
                    job.total = r.body!!.contentLength()
                    copy(job, r, out, true)
                }
            }
            if (job.state != "running") return
            val f = File(dir(ctx), Downloads.safeName(job.title) + ".$ext")
            part.renameTo(f)
            File(f.path + ".json").writeText(JSONObject().put("title", job.title).put("poster", job.poster).toString())
            job.state = "done"
            jobs.remove(job)
        } catch (e: Exception) {
            if (job.state == "running") { job.state = "failed"; job.msg = Api.friendly(e.message) }
        } finally {
            part.delete()
            job.call = null
        }
    }

    private fun open(job: Job, url: String): Response {
        val r = Api.http.newCall(Request.Builder().url(url).build()).also { job.call = it }.execute()
        if (!r.isSuccessful) { r.close(); error("HTTP ${r.code}") }
        return r
    }

    private fun copy(job: Job, r: Response, out: OutputStream, bytes: Boolean) = r.use {
        val inp = r.body!!.byteStream()
        val buf = ByteArray(64 * 1024)
        while (job.state == "running") {
            val n = inp.read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            if (bytes) job.done += n
        }
    }
}
