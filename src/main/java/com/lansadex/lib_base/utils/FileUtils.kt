/*
 * Copies files on Dispatchers.IO and reports to an OnProgressListener: copyFile handles one path
 * pair, and copyFiles runs a batch in list order. Both use the private copy loop, which streams 64
 * KB chunks and reports each time the whole percent changes. generateNotSamePath claims an unused
 * output name by creating the file. onMain uses withContext, so the IO work pauses until each
 * callback returns.
 */
package com.lansadex.lib_base.utils

import android.os.Environment
import android.os.SystemClock
import com.lansadex.lib_base.listener.OnProgressListener
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** File copies on Dispatchers.IO; every listener call is made on the main thread. */
object FileUtils {
    /**
     * The public Music and Downloads folders, looked up again on each read.
     */
    val musicFile: File get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
    val downloadFile: File get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    suspend fun copyFile(inputPath: String, outputPath: String, onProgressListener: OnProgressListener) =
        withContext(Dispatchers.IO) {
            // runCatching stops an IO failure from escaping and passes it to onFail instead.
            val result = runCatching {
                copy(inputPath, outputPath) { p, c, t, s, e -> onMain { onProgressListener.onProgressUpdate(p, c, t, s, e) } }
            }
            onMain { result.fold({ onProgressListener.onSuccess() }, { onProgressListener.onFail(it) }) }
        }

    /** Copies inputs[i] to outputs[i]; ends in onSuccess only when every task succeeded. */
    suspend fun copyFiles(inputs: List<String>, outputs: List<String>, listener: OnProgressListener) =
        withContext(Dispatchers.IO) {
            // totalPower is the summed byte length of all inputs, and a missing file counts as 0.
            onMain { listener.onStart(inputs.size, inputs.sumOf { File(it).length() }) }
            var error: Throwable? = null
            inputs.forEachIndexed { i, input ->
                val output = outputs[i]
                onMain { listener.onCopyStart(i, input, output) }
                val result = runCatching {
                    copy(input, output) { p, c, t, s, e -> onMain { listener.onCopyProgressUpdate(i, p, c, t, s, e) } }
                }
                // Keeps the latest failure, and a later success does not clear it, so tasks [ok,
                // fail, ok] still end in onFail with task 1's error.
                error = result.exceptionOrNull() ?: error
                onMain { result.fold({ listener.onCopySuccess(i, input, output) }, { listener.onCopyFail(i, it) }) }
            }
            // Copied into a val so the null check can smart-cast it inside the lambda.
            val failure = error
            onMain { if (failure == null) listener.onSuccess() else listener.onFail(failure) }
        }

    /** A path in [dir] not taken yet, e.g. "a.mp3" -> "a(1).mp3"; creates [dir]. */
    fun generateNotSamePath(dir: String, fileName: String): String {
        // Without a dot, substringBeforeLast returns the whole name and ext is empty, so "a"
        // becomes "a(1)".
        val name = fileName.substringBeforeLast(".")
        val ext = fileName.substringAfterLast(".", "").let { if (it.isEmpty()) "" else ".$it" }
        var file = File(dir, fileName)
        var index = 1
        // The directory is created first because createNewFile throws IOException when the parent
        // is missing.
        file.parentFile?.mkdirs()
        // The free name is claimed as an empty file, so a second call for the same name gets another.
        while (!file.createNewFile()) file = File(dir, "$name(${index++})$ext")
        return file.path
    }

    private suspend fun onMain(block: () -> Unit) = withContext(Dispatchers.Main) { block() }

    /** Reports (progress 0..1, copied, total, bytes per second, elapsed seconds) at each whole percent. */
    private suspend fun copy(
        input: String,
        output: String,
        onProgress: suspend (Float, Long, Long, Float, Float) -> Unit
    ) {
        val source = File(input)
        val target = File(output)
        target.parentFile?.mkdirs()
        val total = source.length()
        val start = SystemClock.elapsedRealtime()
        var copied = 0L
        // Starts at -1 so the first chunk always triggers a report.
        var percent = -1
        suspend fun report() {
            val seconds = (SystemClock.elapsedRealtime() - start) / 1000f
            // An empty file counts as fully done.
            val progress = if (total > 0) copied.toFloat() / total else 1f
            onProgress(progress, copied, total, if (seconds > 0) copied / seconds else 0f, seconds)
        }
        source.inputStream().use { ins ->
            target.outputStream().use { out ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = ins.read(buffer)
                    if (read < 0) break
                    out.write(buffer, 0, read)
                    copied += read
                    // Whole percent, e.g. 3 MB copied of 10 MB gives 30; a report fires only when
                    // this number changes, so a file gets at most 101 reports from the loop.
                    val now = if (total > 0) (copied * 100 / total).toInt() else 100
                    if (now != percent) {
                        percent = now
                        report()
                    }
                }
            }
        }
        // For an empty source the first read ends the loop and percent stays -1, so this sends the
        // single final report with progress 1.
        if (percent != 100) report()
    }
}
