package com.zalvolio.notificationassistant.utils

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.google.gson.Gson
import com.zalvolio.notificationassistant.R
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * What an update offers, as the release server describes it.
 */
data class UpdateInfo(
    val version: String,
    val url: String,
    val notes: String = ""
)

/**
 * Asks the release server (R.string.update_server_url) for its newest release, downloads it and
 * hands it to the installer.
 */
object UpdateManager {

    fun installedVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"

    /**
     * The newest release when it is newer than the installed version, else null.
     */
    suspend fun checkForUpdate(context: Context): UpdateInfo? = withContext(Dispatchers.IO) {
        val connection = URL(context.getString(R.string.update_server_url) + "/latest.json")
            .openConnection() as HttpURLConnection
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("HTTP ${connection.responseCode}")
            }
            val info = connection.inputStream.reader().use { Gson().fromJson(it, UpdateInfo::class.java) }
            info.takeIf { compareVersions(it.version, installedVersion(context)) > 0 }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Compares dotted versions number by number; a missing part counts as 0.
     */
    fun compareVersions(a: String, b: String): Int {
        val partsA = a.split('.').map { it.toIntOrNull() ?: 0 }
        val partsB = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(partsA.size, partsB.size)) {
            val diff = partsA.getOrElse(i) { 0 } - partsB.getOrElse(i) { 0 }
            if (diff != 0) return diff
        }
        return 0
    }

    /**
     * Downloads the release into the app's files, reporting progress from 0 to 1.
     */
    suspend fun download(context: Context, info: UpdateInfo, onProgress: (Float) -> Unit): File =
        withContext(Dispatchers.IO) {
            val file = File(File(context.filesDir, "updates").apply { mkdirs() }, "update-${info.version}.apk")
            val connection = URL(info.url).openConnection() as HttpURLConnection
            try {
                val total = connection.contentLengthLong
                var written = 0L
                onProgress(0f)
                connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            written += read
                            if (total > 0) onProgress(written.toFloat() / total)
                        }
                    }
                }
                onProgress(1f)
                file
            } finally {
                connection.disconnect()
            }
        }

    /**
     * Opens the system installer on the downloaded file.
     */
    fun install(context: Context, file: File) {
        val uri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
