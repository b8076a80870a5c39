/*
 * Implements NotificationDao on Room's connection API. Writes and one-shot reads run inside
 * performSuspending. The list and count readers return flows from createFlow, which run their
 * query again whenever the notifications table changes. Each method prepares a statement, binds
 * its arguments by position, reads the rows through __readNotifications or inline, and closes the
 * statement in finally, so an exception while binding or stepping still releases it. The three
 * deduplicating queries keep, for every packageName, title and content combination, only the rows
 * with the latest interceptTime.
 */
package com.zalvolio.notificationassistant.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.zalvolio.notificationassistant.data.local.entity.NotificationEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION",
    "RemoveRedundantQualifierName", "UNUSED_LOCAL_IMPORT")
/**
 * Every read and write goes through performSuspending or createFlow on __db, with the DAO's own
 * SQL. Rows are read by column name through __readNotifications.
 */
public class NotificationDao_Impl(
  __db: RoomDatabase,
) : NotificationDao {
  /**
   * This is the database that every query below borrows a connection from.
   */
  private val __db: RoomDatabase

  /**
   * Built once in init and shared by both insert methods, so the INSERT statement and its binding
   * are defined in one place.
   */
  private val __insertAdapterOfNotificationEntity: EntityInsertAdapter<NotificationEntity>
  init {
    this.__db = __db
    // OR IGNORE: a conflicting row is skipped and its insert returns -1.
    this.__insertAdapterOfNotificationEntity = object : EntityInsertAdapter<NotificationEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR IGNORE INTO `notifications` (`id`,`packageName`,`appName`,`title`,`content`,`subText`,`postTime`,`interceptTime`,`imagePath`,`hasPendingIntent`,`extraJson`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: NotificationEntity) {
        // nullif(id, 0) lets SQLite assign the key when the entity still has the default id 0.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.packageName)
        statement.bindText(3, entity.appName)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.content)
        val _tmpSubText: String? = entity.subText
        // A nullable field binds SQL NULL at its own index instead of skipping it, so every
        // placeholder from 1 to 11 is always bound.
        if (_tmpSubText == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpSubText)
        }
        statement.bindLong(7, entity.postTime)
        statement.bindLong(8, entity.interceptTime)
        val _tmpImagePath: String? = entity.imagePath
        if (_tmpImagePath == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpImagePath)
        }
        // The Boolean is stored as 1 or 0, which matches the != 0 test used when the row is read
        // back.
        val _tmp: Int = if (entity.hasPendingIntent) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        val _tmpExtraJson: String? = entity.extraJson
        if (_tmpExtraJson == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpExtraJson)
        }
      }
    }
  }

  /**
   * The flags are read-only false and in-transaction true, so this is a write inside its own
   * transaction. The Long returned is the key of the new row.
   */
  public override suspend fun insertNotification(notification: NotificationEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfNotificationEntity.insertAndReturnId(_connection, notification)
    _result
  }

  /**
   * All entities are inserted in one transaction, and the ids come back in the same order as the
   * input list. An empty list returns an empty list.
   */
  public override suspend fun insertNotifications(notifications: List<NotificationEntity>): List<Long> = performSuspending(__db, false, true) { _connection ->
    val _result: List<Long> = __insertAdapterOfNotificationEntity.insertAndReturnIdsList(_connection, notifications)
    _result
  }

  public override fun getAllNotifications(): Flow<List<NotificationEntity>> {
    // Example: three rows from one package with the same title and content, at interceptTime 100,
    // 200 and 300, collapse to the row at 300, while a fourth row with different content stays.
    // Two rows that share the maximum interceptTime both survive.
    val _sql: String = """
        |
        |        SELECT * FROM notifications t1
        |        WHERE t1.interceptTime = (
        |            SELECT MAX(t2.interceptTime)
        |            FROM notifications t2
        |            WHERE t2.packageName = t1.packageName AND t2.title = t1.title AND t2.content = t1.content
        |        )
        |        ORDER BY t1.interceptTime DESC
        |        
        """.trimMargin()
    // The read runs as a non-transaction query. createFlow observes the notifications table and
    // emits a fresh list after every change to it.
    return createFlow(__db, false, arrayOf("notifications")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readNotifications(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Unlike getAllNotifications, this returns every row, duplicates included, once rather than as a
   * flow. The flags make it a read-only call outside a transaction.
   */
  public override suspend fun getAllNotificationsSync(): List<NotificationEntity> {
    val _sql: String = "SELECT * FROM notifications ORDER BY interceptTime DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readNotifications(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rows are not deduplicated here, so repeated notifications from the package all appear, newest
   * first.
   */
  public override fun getNotificationsByPackage(packageName: String): Flow<List<NotificationEntity>> {
    val _sql: String = "SELECT * FROM notifications WHERE packageName = ? ORDER BY interceptTime DESC"
    return createFlow(__db, false, arrayOf("notifications")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, packageName)
        __readNotifications(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getNotificationsByPackageSync(packageName: String): List<NotificationEntity> {
    val _sql: String = "SELECT * FROM notifications WHERE packageName = ? ORDER BY interceptTime DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, packageName)
        __readNotifications(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The inner query takes the newest limit rows for one package and title, and the outer query
   * reverses them to oldest first. Example: rows at times 1 to 10 with limit 3 give 8, 9, 10 in
   * that order. A limit of 0 gives an empty list, and SQLite treats a negative limit as no limit.
   */
  public override suspend fun getRecentConversationMessages(
    packageName: String,
    title: String,
    limit: Int,
  ): List<NotificationEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM (
        |            SELECT * FROM notifications
        |            WHERE packageName = ? AND title = ?
        |            ORDER BY interceptTime DESC
        |            LIMIT ?
        |        ) ORDER BY interceptTime ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, packageName)
        _argIndex = 2
        _stmt.bindText(_argIndex, title)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        __readNotifications(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * NOCASE orders names while ignoring ASCII case only. Column 0 is the single selected
   * packageName.
   */
  public override fun getDistinctRecordedPackages(): Flow<List<String>> {
    val _sql: String = "SELECT DISTINCT packageName FROM notifications ORDER BY packageName COLLATE NOCASE ASC"
    return createFlow(__db, false, arrayOf("notifications")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * An empty packageName turns off the app test, and an empty query turns off the text test, so
   * with both empty the result matches getAllNotifications. Example: packageName empty and query
   * "abc" keeps rows whose title, content or package contains abc; LIKE ignores case for ASCII
   * letters only. Any % or _ typed in the query act as LIKE wildcards.
   */
  public override fun getFilteredNotifications(query: String, packageName: String): Flow<List<NotificationEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM notifications t1
        |        WHERE t1.interceptTime = (
        |            SELECT MAX(t2.interceptTime)
        |            FROM notifications t2
        |            WHERE t2.packageName = t1.packageName AND t2.title = t1.title AND t2.content = t1.content
        |        )
        |        AND (? = '' OR t1.packageName = ?)
        |        AND (? = ''
        |            OR t1.title LIKE '%' || ? || '%'
        |            OR t1.content LIKE '%' || ? || '%'
        |            OR t1.packageName LIKE '%' || ? || '%')
        |        ORDER BY t1.interceptTime DESC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("notifications")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Each named parameter stands for every ? it replaced, in order of appearance.
        _stmt.bindText(1, packageName)
        _stmt.bindText(2, packageName)
        _stmt.bindText(3, query)
        _stmt.bindText(4, query)
        _stmt.bindText(5, query)
        _stmt.bindText(6, query)
        __readNotifications(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * This uses the same deduplication and matching as getFilteredNotifications, without the package
   * test. An empty query gives the pattern '%%', which matches every non-null text, so every row
   * is returned.
   */
  public override fun searchNotifications(query: String): Flow<List<NotificationEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM notifications t1
        |        WHERE t1.interceptTime = (
        |            SELECT MAX(t2.interceptTime)
        |            FROM notifications t2
        |            WHERE t2.packageName = t1.packageName AND t2.title = t1.title AND t2.content = t1.content
        |        )
        |        AND (t1.title LIKE '%' || ? || '%'
        |            OR t1.content LIKE '%' || ? || '%'
        |            OR t1.packageName LIKE '%' || ? || '%')
        |        ORDER BY t1.interceptTime DESC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("notifications")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, query)
        _stmt.bindText(2, query)
        _stmt.bindText(3, query)
        __readNotifications(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getTotalChangedRows reports the rows changed by the last statement on this connection. The
   * result is therefore 1 when the id existed and 0 when it did not.
   */
  public override suspend fun deleteById(id: Long): Int {
    val _sql: String = "DELETE FROM notifications WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The result is the count of rows removed for that package, and 0 when it had none.
   */
  public override suspend fun deleteByPackage(packageName: String): Int {
    val _sql: String = "DELETE FROM notifications WHERE packageName = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, packageName)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * There is no WHERE clause, so every row goes. The result is the number removed, which is 0 for
   * an empty table.
   */
  public override suspend fun deleteAll(): Int {
    val _sql: String = "DELETE FROM notifications"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The comparison is strictly less than, so a row captured exactly at the cutoff is kept.
   */
  public override suspend fun deleteOlderThan(cutoffTimestamp: Long): Int {
    val _sql: String = "DELETE FROM notifications WHERE interceptTime < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, cutoffTimestamp)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) always yields exactly one row, even for an empty table, where that row holds 0. The
   * flow emits a new count after every change to the table.
   */
  public override fun getNotificationCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM notifications"
    return createFlow(__db, false, arrayOf("notifications")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Steps through every row of a SELECT * on notifications. Columns are resolved by name, so a
   * missing column throws instead of reading the wrong field.
   */
  private fun __readNotifications(_stmt: SQLiteStatement): List<NotificationEntity> {
    // Column positions are looked up by name once per query, before the loop, and reused for every
    // row.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
    val _columnIndexOfAppName: Int = getColumnIndexOrThrow(_stmt, "appName")
    val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
    val _columnIndexOfSubText: Int = getColumnIndexOrThrow(_stmt, "subText")
    val _columnIndexOfPostTime: Int = getColumnIndexOrThrow(_stmt, "postTime")
    val _columnIndexOfInterceptTime: Int = getColumnIndexOrThrow(_stmt, "interceptTime")
    val _columnIndexOfImagePath: Int = getColumnIndexOrThrow(_stmt, "imagePath")
    val _columnIndexOfHasPendingIntent: Int = getColumnIndexOrThrow(_stmt, "hasPendingIntent")
    val _columnIndexOfExtraJson: Int = getColumnIndexOrThrow(_stmt, "extraJson")
    val _result: MutableList<NotificationEntity> = mutableListOf()
    // step() returns false after the last row, so a query with no matches gives an empty list, not
    // null.
    while (_stmt.step()) {
      val _item: NotificationEntity
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpPackageName: String
      _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
      val _tmpAppName: String
      _tmpAppName = _stmt.getText(_columnIndexOfAppName)
      val _tmpTitle: String
      _tmpTitle = _stmt.getText(_columnIndexOfTitle)
      val _tmpContent: String
      _tmpContent = _stmt.getText(_columnIndexOfContent)
      // Each nullable column is checked with isNull before it is read, so SQL NULL becomes Kotlin
      // null rather than text.
      val _tmpSubText: String?
      if (_stmt.isNull(_columnIndexOfSubText)) {
        _tmpSubText = null
      } else {
        _tmpSubText = _stmt.getText(_columnIndexOfSubText)
      }
      val _tmpPostTime: Long
      _tmpPostTime = _stmt.getLong(_columnIndexOfPostTime)
      val _tmpInterceptTime: Long
      _tmpInterceptTime = _stmt.getLong(_columnIndexOfInterceptTime)
      val _tmpImagePath: String?
      if (_stmt.isNull(_columnIndexOfImagePath)) {
        _tmpImagePath = null
      } else {
        _tmpImagePath = _stmt.getText(_columnIndexOfImagePath)
      }
      val _tmpHasPendingIntent: Boolean
      val _tmp: Int
      // Any nonzero stored value reads back as true.
      _tmp = _stmt.getLong(_columnIndexOfHasPendingIntent).toInt()
      _tmpHasPendingIntent = _tmp != 0
      val _tmpExtraJson: String?
      if (_stmt.isNull(_columnIndexOfExtraJson)) {
        _tmpExtraJson = null
      } else {
        _tmpExtraJson = _stmt.getText(_columnIndexOfExtraJson)
      }
      // The constructor is called by position, so the argument order must match
      // NotificationEntity's parameters. Any field added to or reordered in that class has to be
      // mirrored here and in the INSERT binding.
      _item = NotificationEntity(_tmpId,_tmpPackageName,_tmpAppName,_tmpTitle,_tmpContent,_tmpSubText,_tmpPostTime,_tmpInterceptTime,_tmpImagePath,_tmpHasPendingIntent,_tmpExtraJson)
      _result.add(_item)
    }
    return _result
  }

  public companion object {
    /**
     * None of the notification columns need a TypeConverter, so the list is empty.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
