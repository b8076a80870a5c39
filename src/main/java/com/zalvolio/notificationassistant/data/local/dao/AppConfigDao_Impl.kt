/*
 * Implements AppConfigDao on a RoomDatabase by preparing SQLite statements on a connection and
 * mapping rows to AppConfigEntity by hand. Writes go through performSuspending as read-write
 * transactions, and one-shot reads run read-only outside a transaction. Flow reads are built with
 * createFlow over the app_configs table, so they run again whenever Room sees that table change.
 * Each method closes its statement in a finally block, so it is released even when binding or
 * stepping throws. Booleans are stored as 0 or 1 integers and read back from them.
 */
package com.zalvolio.notificationassistant.data.local.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.zalvolio.notificationassistant.data.local.entity.AppConfigEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION",
    "RemoveRedundantQualifierName", "UNUSED_LOCAL_IMPORT")
public class AppConfigDao_Impl(
  __db: RoomDatabase,
) : AppConfigDao {
  private val __db: RoomDatabase

  /**
   * Both upsert methods share this adapter. It tries the insert statement first and, when that
   * insert hits a uniqueness conflict, runs the update statement for the same entity instead.
   */
  private val __upsertAdapterOfAppConfigEntity: EntityUpsertAdapter<AppConfigEntity>
  init {
    this.__db = __db
    this.__upsertAdapterOfAppConfigEntity = EntityUpsertAdapter<AppConfigEntity>(object :
        EntityInsertAdapter<AppConfigEntity>() {
      protected override fun createQuery(): String =
          "INSERT INTO `app_configs` (`packageName`,`appName`,`isEnabled`,`isSystemApp`,`lastUpdated`) VALUES (?,?,?,?,?)"

      // Bind positions 1 to 5 follow the column order in the INSERT text, so a column added to one
      // must be added to the other at the same index.
      protected override fun bind(statement: SQLiteStatement, entity: AppConfigEntity) {
        statement.bindText(1, entity.packageName)
        statement.bindText(2, entity.appName)
        val _tmp: Int = if (entity.isEnabled) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        val _tmp_1: Int = if (entity.isSystemApp) 1 else 0
        statement.bindLong(4, _tmp_1.toLong())
        statement.bindLong(5, entity.lastUpdated)
      }
    }, object : EntityDeleteOrUpdateAdapter<AppConfigEntity>() {
      protected override fun createQuery(): String =
          "UPDATE `app_configs` SET `packageName` = ?,`appName` = ?,`isEnabled` = ?,`isSystemApp` = ?,`lastUpdated` = ? WHERE `packageName` = ?"

      // Positions 1 to 5 set every column, and position 6 repeats packageName for the WHERE
      // clause. The row matched is therefore the one whose key equals the entity's key, and that
      // key stays the same.
      protected override fun bind(statement: SQLiteStatement, entity: AppConfigEntity) {
        statement.bindText(1, entity.packageName)
        statement.bindText(2, entity.appName)
        val _tmp: Int = if (entity.isEnabled) 1 else 0
        statement.bindLong(3, _tmp.toLong())
        val _tmp_1: Int = if (entity.isSystemApp) 1 else 0
        statement.bindLong(4, _tmp_1.toLong())
        statement.bindLong(5, entity.lastUpdated)
        statement.bindText(6, entity.packageName)
      }
    })
  }

  /**
   * The whole list is written inside one transaction, so a failure partway through does not leave
   * only some entities stored. An empty list writes nothing.
   */
  public override suspend fun upsertAppConfigs(appConfigs: List<AppConfigEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfAppConfigEntity.upsert(_connection, appConfigs)
  }

  public override suspend fun upsertAppConfig(appConfig: AppConfigEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfAppConfigEntity.upsert(_connection, appConfig)
  }

  public override fun getAllAppConfigs(): Flow<List<AppConfigEntity>> {
    val _sql: String = "SELECT * FROM app_configs ORDER BY isEnabled DESC, appName COLLATE NOCASE ASC"
    // The false argument runs the query without a transaction. The table array names what to
    // watch: any write to app_configs through Room runs this block again and emits a fresh list.
    return createFlow(__db, false, arrayOf("app_configs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column indexes are looked up by name once per run instead of being assumed by position.
        // A missing column throws instead of reading the wrong field.
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfAppName: Int = getColumnIndexOrThrow(_stmt, "appName")
        val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
        val _columnIndexOfIsSystemApp: Int = getColumnIndexOrThrow(_stmt, "isSystemApp")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _result: MutableList<AppConfigEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppConfigEntity
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpAppName: String
          _tmpAppName = _stmt.getText(_columnIndexOfAppName)
          val _tmpIsEnabled: Boolean
          val _tmp: Int
          // Any nonzero stored value reads as true, so only 0 maps to false.
          _tmp = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
          _tmpIsEnabled = _tmp != 0
          val _tmpIsSystemApp: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSystemApp).toInt()
          _tmpIsSystemApp = _tmp_1 != 0
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          _item = AppConfigEntity(_tmpPackageName,_tmpAppName,_tmpIsEnabled,_tmpIsSystemApp,_tmpLastUpdated)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getAllAppConfigsSync(): List<AppConfigEntity> {
    val _sql: String = "SELECT * FROM app_configs"
    // true marks the read as read-only and false skips the transaction, since a single SELECT
    // needs neither.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPackageName: Int = getColumnIndexOrThrow(_stmt, "packageName")
        val _columnIndexOfAppName: Int = getColumnIndexOrThrow(_stmt, "appName")
        val _columnIndexOfIsEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
        val _columnIndexOfIsSystemApp: Int = getColumnIndexOrThrow(_stmt, "isSystemApp")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _result: MutableList<AppConfigEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: AppConfigEntity
          val _tmpPackageName: String
          _tmpPackageName = _stmt.getText(_columnIndexOfPackageName)
          val _tmpAppName: String
          _tmpAppName = _stmt.getText(_columnIndexOfAppName)
          val _tmpIsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsEnabled).toInt()
          _tmpIsEnabled = _tmp != 0
          val _tmpIsSystemApp: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsSystemApp).toInt()
          _tmpIsSystemApp = _tmp_1 != 0
          val _tmpLastUpdated: Long
          _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          _item = AppConfigEntity(_tmpPackageName,_tmpAppName,_tmpIsEnabled,_tmpIsSystemApp,_tmpLastUpdated)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getEnabledPackages(): Flow<List<String>> {
    val _sql: String = "SELECT packageName FROM app_configs WHERE isEnabled = 1"
    return createFlow(__db, false, arrayOf("app_configs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Only one column is selected, so packageName is always at index 0.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getEnabledPackagesSync(): List<String> {
    val _sql: String = "SELECT packageName FROM app_configs WHERE isEnabled = 1"
    return performSuspending(__db, true, false) { _connection ->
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

  public override suspend fun isAppEnabled(packageName: String): Boolean? {
    val _sql: String = "SELECT isEnabled FROM app_configs WHERE packageName = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindText(_argIndex, packageName)
        val _result: Boolean?
        if (_stmt.step()) {
          val _tmp: Int?
          if (_stmt.isNull(0)) {
            _tmp = null
          } else {
            _tmp = _stmt.getLong(0).toInt()
          }
          _result = _tmp?.let { it != 0 }
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getEnabledCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM app_configs WHERE isEnabled = 1"
    return createFlow(__db, false, arrayOf("app_configs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) returns exactly one row even on an empty table, so an empty table gives 0
        // through the value itself. The else branch only covers the case where no row comes back.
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

  public override fun getTotalCount(): Flow<Int> {
    val _sql: String = "SELECT COUNT(*) FROM app_configs"
    return createFlow(__db, false, arrayOf("app_configs")) { _connection ->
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

  public override suspend fun updateEnabled(
    packageName: String,
    isEnabled: Boolean,
    lastUpdated: Long,
  ) {
    val _sql: String = "UPDATE app_configs SET isEnabled = ?, lastUpdated = ? WHERE packageName = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      // The Boolean is turned into 1 or 0 before binding, the same way the insert adapter stores
      // it.
      val _tmp: Int = if (isEnabled) 1 else 0
      try {
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, lastUpdated)
        _argIndex = 3
        _stmt.bindText(_argIndex, packageName)
        // A single step runs the UPDATE. If no row has this packageName, nothing changes and no
        // error is raised.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun setAllEnabled(enabled: Boolean, lastUpdated: Long) {
    // With no WHERE clause, this rewrites isEnabled and lastUpdated on every row and gives them
    // all the same timestamp.
    val _sql: String = "UPDATE app_configs SET isEnabled = ?, lastUpdated = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      val _tmp: Int = if (enabled) 1 else 0
      try {
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, lastUpdated)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * No type converters are needed, because every column maps to a String, a Long, or a Boolean
     * stored as an integer.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
