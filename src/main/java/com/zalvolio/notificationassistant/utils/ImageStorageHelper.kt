package com.zalvolio.notificationassistant.utils

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import androidx.core.graphics.drawable.toBitmap
import java.io.File
import java.util.UUID

object ImageStorageHelper {
    private const val AVATAR_DIR = "avatars"

    /**
     * Writes the bitmap as a PNG under the app's files and returns its path, or null on failure.
     */
    fun saveBitmap(context: Context, bitmap: Bitmap): String? = try {
        val dir = File(context.filesDir, AVATAR_DIR).apply { mkdirs() }
        val file = File(dir, "${UUID.randomUUID()}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        file.absolutePath
    } catch (e: Exception) {
        null
    }

    /**
     * A size×size avatar (the source app's icon when there is none) with that app's icon drawn
     * small in its bottom-right corner, so the forwarded notification shows where it came from.
     */
    fun createBadgedAvatar(context: Context, avatar: Bitmap?, packageName: String, size: Int): Bitmap {
        val appIcon = try {
            context.packageManager.getApplicationIcon(packageName)
        } catch (e: PackageManager.NameNotFoundException) {
            context.packageManager.defaultActivityIcon
        }
        val result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        val base = avatar ?: appIcon.toBitmap(size, size)
        canvas.drawBitmap(base, null, Rect(0, 0, size, size), null)
        val badgeSize = size / 3
        canvas.drawBitmap(
            appIcon.toBitmap(badgeSize, badgeSize), null,
            Rect(size - badgeSize, size - badgeSize, size, size), null
        )
        return result
    }
}
