/*
 * Writes stored notification records to a document the user picked, either as CSV or as
 * pretty-printed JSON. Both export methods choose records the same way: every record when the
 * package filter is null, empty or "ALL", otherwise only that package's records. They then open an
 * output stream through the content resolver and write UTF-8 text on the IO dispatcher. Any
 * throwable, including a stream that cannot be opened, comes back as a failed Result instead of
 * being thrown, and success carries the record count.
 */
package com.zalvolio.notificationassistant.data.repository

import android.content.Context
import android.net.Uri
import com.google.gson.GsonBuilder
import com.zalvolio.notificationassistant.data.local.dao.NotificationDao
import com.zalvolio.notificationassistant.utils.DateFormatter
import java.io.OutputStreamWriter
import java.nio.charset.StandardCharsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ExportRepository(private val notificationDao: NotificationDao) {
    /**
     * A single Gson instance with pretty printing is shared by every JSON export.
     */
    private val gson = GsonBuilder()
        .setPrettyPrinting()
        .create()

    /**
     * 匯出攔截通知資料為 CSV
     * @param context Android Context 用於寫入流
     * @param uri 匯出目標檔案的 Uri
     * @param targetPackageName 若非 ALL 且非空，則只匯出該 App 的紀錄
     * @return 成功與否及匯出筆數
     */
    suspend fun exportToCsv(
        context: Context,
        uri: Uri,
        targetPackageName: String? = null
    ): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val notifications = if (targetPackageName.isNullOrEmpty() || targetPackageName == "ALL") {
                notificationDao.getAllNotificationsSync()
            } else {
                notificationDao.getNotificationsByPackageSync(targetPackageName)
            }

            val outputStream = context.contentResolver.openOutputStream(uri)
                ?: throw IllegalStateException("無法開啟檔案輸出流")
            // use closes the writer and the underlying stream even when a write throws, and the
            // BOM written first marks the file as UTF-8 for readers that look for one.
            OutputStreamWriter(outputStream, StandardCharsets.UTF_8).use { writer ->
                // 寫入 UTF-8 BOM
                writer.write("\uFEFF")
                
                // 寫入 CSV 表頭
                val headers = listOf("ID", "應用程式", "套件名稱", "通知標題", "通知內容", "副標題", "接收時間", "攔截時間")
                writer.write(headers.joinToString(","))
                // Each row ends with CRLF, the line ending CSV conventionally uses.
                writer.write("\r\n")

                // 寫入數據行
                notifications.forEach { n ->
                    val row = listOf(
                        n.id.toString(),
                        escapeCsvField(n.appName),
                        escapeCsvField(n.packageName),
                        escapeCsvField(n.title),
                        escapeCsvField(n.content),
                        escapeCsvField(n.subText ?: ""),
                        escapeCsvField(DateFormatter.formatFullDateTime(n.postTime)),
                        escapeCsvField(DateFormatter.formatFullDateTime(n.interceptTime))
                    )
                    // The numeric id is written unescaped, and a null subtitle becomes an empty
                    // field, so every row keeps eight columns in header order.
                    writer.write(row.joinToString(","))
                    writer.write("\r\n")
                }
                writer.flush()
            }

            // With zero matching records the file still gets the BOM and header, and the count is
            // 0.
            Result.success(notifications.size)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * 匯出為 JSON 格式
     */
    suspend fun exportToJson(
        context: Context,
        uri: Uri,
        targetPackageName: String? = null
    ): Result<Int> = withContext(Dispatchers.IO) {
        try {
            val notifications = if (targetPackageName.isNullOrEmpty() || targetPackageName == "ALL") {
                notificationDao.getAllNotificationsSync()
            } else {
                notificationDao.getNotificationsByPackageSync(targetPackageName)
            }

            // Each DTO holds both a formatted date string and the raw time value, so JSON readers
            // get text for people and the raw value for programs.
            val dtos = notifications.map { n ->
                ExportNotificationDto(
                    n.id,
                    n.appName,
                    n.packageName,
                    n.title,
                    n.content,
                    n.subText,
                    DateFormatter.formatFullDateTime(n.postTime),
                    n.postTime,
                    DateFormatter.formatFullDateTime(n.interceptTime),
                    n.interceptTime
                )
            }

            val outputStream = context.contentResolver.openOutputStream(uri)
                ?: throw IllegalStateException("無法開啟檔案輸出流")
            OutputStreamWriter(outputStream, StandardCharsets.UTF_8).use { writer ->
                gson.toJson(dtos, writer)
                writer.flush()
            }

            Result.success(notifications.size)
        } catch (e: Throwable) {
            Result.failure(e)
        }
    }

    /**
     * A field is quoted only when it contains a quote, comma, CR or LF, so a,b becomes "a,b" and
     * say "hi" becomes "say ""hi""". Plain or empty text is returned unchanged.
     */
    private fun escapeCsvField(field: String): String {
        var escaped = field
        if (escaped.contains("\"") || escaped.contains(",") || escaped.contains("\n") || escaped.contains("\r")) {
            // CSV 標準：雙引號需替換成兩個雙引號，並用雙引號包裹
            escaped = escaped.replace("\"", "\"\"")
            escaped = "\"$escaped\""
        }
        return escaped
    }
}
