/*
 * Defines the concrete database for the `notifications` and `app_configs` tables: it creates both
 * tables and their indexes, checks an existing file's schema against the expected shape, and hands
 * out the two DAOs. The delegate from createOpenDelegate drives the lifecycle: createAllTables for
 * a new file, onPreMigrate and onPostMigrate around migrations, onValidateSchema to compare the
 * real tables, and onOpen to start change tracking. The same two table names also appear in
 * dropAllTables, the invalidation tracker and clearAllTables, so a new table has to be added in
 * all of these places together. Each DAO is built once per database instance and shares it.
 */
package com.zalvolio.notificationassistant.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import com.zalvolio.notificationassistant.data.local.dao.AppConfigDao
import com.zalvolio.notificationassistant.data.local.dao.AppConfigDao_Impl
import com.zalvolio.notificationassistant.data.local.dao.NotificationDao
import com.zalvolio.notificationassistant.data.local.dao.NotificationDao_Impl
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "FOLDING_WHICH_CHANGES_SEMANTICS", "NAME_SHADOWING", "UNCHECKED_CAST", "DEPRECATION", "FINAL_UPPER_BOUND", "KotlinRedundantDiagnosticSuppress"])
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Built on the first notificationDao() call and cached after that; the default synchronized
   * `lazy` mode means concurrent first calls still produce a single instance.
   */
  private val _notificationDao: Lazy<NotificationDao> = lazy {
    NotificationDao_Impl(this as RoomDatabase)
  }

  private val _appConfigDao: Lazy<AppConfigDao> = lazy {
    AppConfigDao_Impl(this as RoomDatabase)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The schema version is 2. The first hash string is the same value that createAllTables writes
    // into room_master_table, so a schema change must update both places together.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "7d70a0bad65693fce398d13a7734c19d", "58fa428f268c4230757ac91fad889527") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // IF NOT EXISTS makes each statement a no-op for a table that already exists.
        // AUTOINCREMENT stops SQLite from reusing the ids of deleted rows. The boolean
        // hasPendingIntent is stored as INTEGER.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `notifications` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `packageName` TEXT NOT NULL, `appName` TEXT NOT NULL, `title` TEXT NOT NULL, `content` TEXT NOT NULL, `subText` TEXT, `postTime` INTEGER NOT NULL, `interceptTime` INTEGER NOT NULL, `imagePath` TEXT, `hasPendingIntent` INTEGER NOT NULL, `extraJson` TEXT)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_notifications_packageName` ON `notifications` (`packageName`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_notifications_postTime` ON `notifications` (`postTime`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_notifications_interceptTime` ON `notifications` (`interceptTime`)")
        // packageName is the primary key, so there is at most one config row per package.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `app_configs` (`packageName` TEXT NOT NULL, `appName` TEXT NOT NULL, `isEnabled` INTEGER NOT NULL, `isSystemApp` INTEGER NOT NULL, `lastUpdated` INTEGER NOT NULL, PRIMARY KEY(`packageName`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_app_configs_isEnabled` ON `app_configs` (`isEnabled`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_app_configs_appName` ON `app_configs` (`appName`)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps a single row under id 42, so running this again overwrites the
        // hash instead of failing on a duplicate key.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '7d70a0bad65693fce398d13a7734c19d')")
      }

      // SQLite drops a table's indexes along with the table. room_master_table is left in place.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `notifications`")
        connection.execSQL("DROP TABLE IF EXISTS `app_configs`")
      }

      // Left empty, so a new database starts with no rows in either table.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts invalidation tracking on this connection, so observers of the two tables hear about
      // writes.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Removes any FTS sync triggers before a migration runs. Neither table declared here is an
      // FTS table.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table and compares it with the one read from the
      // live file. It returns at the first table that differs, with an Expected/Found message.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsNotifications: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The boolean is the NOT NULL flag. The next 1 makes id the first primary-key column,
        // while every other column passes 0, meaning it is not part of the key.
        _columnsNotifications.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsNotifications.put("packageName", TableInfo.Column("packageName", "TEXT", true, 0,
            null, 1))
        _columnsNotifications.put("appName", TableInfo.Column("appName", "TEXT", true, 0, null, 1))
        _columnsNotifications.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsNotifications.put("content", TableInfo.Column("content", "TEXT", true, 0, null, 1))
        // subText, imagePath and extraJson pass false because their columns have no NOT NULL.
        // Changing one side without the other fails validation.
        _columnsNotifications.put("subText", TableInfo.Column("subText", "TEXT", false, 0, null, 1))
        _columnsNotifications.put("postTime", TableInfo.Column("postTime", "INTEGER", true, 0, null,
            1))
        _columnsNotifications.put("interceptTime", TableInfo.Column("interceptTime", "INTEGER", true,
            0, null, 1))
        _columnsNotifications.put("imagePath", TableInfo.Column("imagePath", "TEXT", false, 0, null,
            1))
        _columnsNotifications.put("hasPendingIntent", TableInfo.Column("hasPendingIntent",
            "INTEGER", true, 0, null, 1))
        _columnsNotifications.put("extraJson", TableInfo.Column("extraJson", "TEXT", false, 0, null,
            1))
        // The expected foreign-key set is empty. A foreign key added to the SQL alone would
        // therefore make this comparison fail.
        val _foreignKeysNotifications: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNotifications: MutableSet<TableInfo.Index> = mutableSetOf()
        // Each index is non-unique, on one column, ascending. The name must match the CREATE INDEX
        // statement exactly.
        _indicesNotifications.add(TableInfo.Index("index_notifications_packageName", false,
            listOf("packageName"), listOf("ASC")))
        _indicesNotifications.add(TableInfo.Index("index_notifications_postTime", false,
            listOf("postTime"), listOf("ASC")))
        _indicesNotifications.add(TableInfo.Index("index_notifications_interceptTime", false,
            listOf("interceptTime"), listOf("ASC")))
        val _infoNotifications: TableInfo = TableInfo("notifications", _columnsNotifications,
            _foreignKeysNotifications, _indicesNotifications)
        val _existingNotifications: TableInfo = read(connection, "notifications")
        // Equality covers columns, foreign keys and indices. On a mismatch, app_configs is never
        // checked.
        if (!_infoNotifications.equals(_existingNotifications)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |notifications(com.zalvolio.notificationassistant.data.local.entity.NotificationEntity).
              | Expected:
              |""".trimMargin() + _infoNotifications + """
              |
              | Found:
              |""".trimMargin() + _existingNotifications)
        }
        val _columnsAppConfigs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Primary-key position 1 mirrors PRIMARY KEY(`packageName`) in createAllTables.
        _columnsAppConfigs.put("packageName", TableInfo.Column("packageName", "TEXT", true, 1, null,
            1))
        _columnsAppConfigs.put("appName", TableInfo.Column("appName", "TEXT", true, 0, null, 1))
        _columnsAppConfigs.put("isEnabled", TableInfo.Column("isEnabled", "INTEGER", true, 0, null,
            1))
        _columnsAppConfigs.put("isSystemApp", TableInfo.Column("isSystemApp", "INTEGER", true, 0,
            null, 1))
        _columnsAppConfigs.put("lastUpdated", TableInfo.Column("lastUpdated", "INTEGER", true, 0,
            null, 1))
        val _foreignKeysAppConfigs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAppConfigs: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesAppConfigs.add(TableInfo.Index("index_app_configs_isEnabled", false,
            listOf("isEnabled"), listOf("ASC")))
        _indicesAppConfigs.add(TableInfo.Index("index_app_configs_appName", false,
            listOf("appName"), listOf("ASC")))
        val _infoAppConfigs: TableInfo = TableInfo("app_configs", _columnsAppConfigs,
            _foreignKeysAppConfigs, _indicesAppConfigs)
        val _existingAppConfigs: TableInfo = read(connection, "app_configs")
        // Same comparison as for notifications, done only after that table has passed.
        if (!_infoAppConfigs.equals(_existingAppConfigs)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |app_configs(com.zalvolio.notificationassistant.data.local.entity.AppConfigEntity).
              | Expected:
              |""".trimMargin() + _infoAppConfigs + """
              |
              | Found:
              |""".trimMargin() + _existingAppConfigs)
        }
        // Reached only when both tables matched their expected shape.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // The shadow-table and view maps are empty because neither table is FTS-backed and no views
    // are defined. Only these two table names are observed.
    return InvalidationTracker(this as RoomDatabase, _shadowTablesMap, _viewTables, "notifications",
        "app_configs")
  }

  public override fun clearAllTables() {
    // Deletes the rows of both tables while keeping their structure. The false argument fits the
    // empty foreign-key sets declared in onValidateSchema.
    super.performClear(false, "notifications", "app_configs")
  }

  /**
   * Collects, per DAO interface, the converter classes that DAO reports needing.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(NotificationDao::class, NotificationDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(AppConfigDao::class, AppConfigDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Both auto-migration hooks return empty collections, so no automatic migration takes part in
   * moving between versions.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the cached instance; only the first call constructs it.
   */
  public override fun notificationDao(): NotificationDao = _notificationDao.value

  /**
   * Same lazy caching as notificationDao, using the app-config DAO.
   */
  public override fun appConfigDao(): AppConfigDao = _appConfigDao.value
}
