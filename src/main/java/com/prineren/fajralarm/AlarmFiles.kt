/*
 * Keeps one user-chosen adhan recording in app-private storage, with its display label in shared
 * preferences, and maps each alarm voice to a playable sound source. Import streams the picked
 * content URI into a cache temp file under a size cap, checks it with MediaExtractor and
 * MediaPlayer, then atomically replaces the stored file before saving the label. The custom file
 * and its label read as null until the user has unlocked the device.
 */
package com.prineren.fajralarm

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaPlayer
import android.net.Uri
import android.os.UserManager
import android.provider.OpenableColumns
import android.util.AtomicFile
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AlarmFiles(private val context: Context) {
    private val metadata get() = context.getSharedPreferences("fajr_audio", Context.MODE_PRIVATE)
    private val audioFile get() = File(context.filesDir, "personal-adhan.audio")

    // Credential-protected file and preference access waits until first unlock.
    private fun unlocked() =
        context.getSystemService(UserManager::class.java).isUserUnlocked

    /**
     * A label left behind without a stored file still yields null, because the file's existence is
     * checked first.
     */
    fun customName(): String? {
        if (!unlocked()) return null
        return if (audioFile.exists()) metadata.getString("label", null) else null
    }

    /**
     * Built-in voices always resolve to bundled raw resources; CUSTOM yields null while locked or
     * when no file is stored, so callers need a fallback.
     */
    fun source(voice: AlarmVoice): SoundSource? = when (voice) {
        AlarmVoice.MAKKAH        -> SoundSource.Resource(R.raw.adhan_makkah)
        AlarmVoice.MADINAH       -> SoundSource.Resource(R.raw.adhan_madinah)
        AlarmVoice.JERUSALEM     -> SoundSource.Resource(R.raw.adhan_jerusalem)
        AlarmVoice.MADINAH_FAJR  -> SoundSource.Resource(R.raw.adhan_madinah_fajr)
        AlarmVoice.CUSTOM ->
            if (unlocked() && audioFile.isFile) SoundSource.Disk(audioFile) else null
    }

    suspend fun import(uri: Uri): String = withContext(Dispatchers.IO) {
        // Any query failure becomes null; characters other than letters, digits, space and ". _ -
        // ( )" are dropped, then the result is cut to 100 characters and trimmed, and a blank
        // result falls back to a fixed default label, e.g. "My/Adhan?.mp3" becomes "MyAdhan.mp3".
        val displayName = runCatching {
            context.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
            )?.use { if (it.moveToFirst()) it.getString(0) else null }
        }.getOrNull()?.filter { it.isLetterOrDigit() || it in " ._-()" }
            ?.take(100)?.trim()?.takeIf { it.isNotBlank() } ?: "الأذان المختار"

        // Copying to a temp file first means an oversized, empty or unplayable pick never touches
        // the stored audio; the finally block deletes it on every path.
        val temporary = File.createTempFile("adhan-import-", ".audio", context.cacheDir)
        try {
            val input = context.contentResolver.openInputStream(uri) ?: throw IOException("No input stream")
            input.use {
                temporary.outputStream().buffered().use { output ->
                    val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 4)
                    var total = 0L
                    // Counting bytes while streaming enforces the cap even when the provider
                    // reports no size, and the check runs before the write, so a chunk that
                    // crosses the limit aborts without being written.
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        if (total > MAX_BYTES) throw IllegalArgumentException("\u0627\u062e\u062a\u0631 \u0645\u0644\u0641\u064b\u0627 \u0635\u0648\u062a\u064a\u064b\u0627 \u0628\u062d\u062c\u0645 30 \u0645\u064a\u062c\u0627\u0628\u0627\u064a\u062a \u0623\u0648 \u0623\u0642\u0644.")
                        output.write(buffer, 0, read)
                    }
                    if (total <= 0) throw IllegalArgumentException("الملف فارغ.")
                }
            }
            // Validation must pass before the stored file is replaced.
            validateAudio(temporary)

            // AtomicFile writes beside the target and only swaps it in on finishWrite, so a failed
            // copy keeps the previous recording; failWrite discards the partial file and the
            // original exception is rethrown.
            val atomic = AtomicFile(audioFile)
            val output = atomic.startWrite()
            try {
                temporary.inputStream().use { it.copyTo(output) }
                atomic.finishWrite(output)
            } catch (failure: Exception) {
                atomic.failWrite(output)
                throw failure
            }
            // The label is saved only after the file commits; apply persists asynchronously.
            metadata.edit().putString("label", displayName).apply()
            return@withContext displayName
        } finally {
            temporary.delete()
        }
    }

    /**
     * An audio/ track and no video/ track must exist, then MediaPlayer must prepare and report a
     * positive duration; each failure throws IllegalArgumentException carrying a user-facing
     * message, and both objects are released in finally.
     */
    private fun validateAudio(file: File) {
        val extractor = MediaExtractor()
        try {
            file.inputStream().use { extractor.setDataSource(it.fd) }
            var hasAudio = false
            for (index in 0 until extractor.trackCount) {
                val mime = extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME).orEmpty()
                if (mime.startsWith("video/")) throw IllegalArgumentException("\u0627\u062e\u062a\u0631 \u0645\u0644\u0641\u064b\u0627 \u0635\u0648\u062a\u064a\u064b\u0627.")
                hasAudio = hasAudio || mime.startsWith("audio/")
            }
            if (!hasAudio) throw IllegalArgumentException("لا يوجد صوت قابل للقراءة في الملف.")
        } finally { extractor.release() }

        val player = MediaPlayer()
        try {
            SoundSource.Disk(file).setOn(player, context)
            player.prepare()
            if (player.duration <= 0) throw IllegalArgumentException("لا يمكن تشغيل الملف.")
        } finally { player.release() }
    }

    companion object {
        /**
         * 30 × 1024 × 1024 = 31,457,280 bytes.
         */
        private const val MAX_BYTES = 30L * 1024 * 1024
    }
}
