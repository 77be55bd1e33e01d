/*
 * Defines the app's Room database: thirteen entity tables at schema version 7, one abstract DAO
 * getter per table, and one process-wide instance that getInstance builds lazily. Opening a file
 * from an older version runs the registered migrations in version order. Each migration step
 * tolerates tables or columns that already exist, either through IF NOT EXISTS or by catching and
 * logging the SQL error. Callers get the database through getInstance so every thread shares one
 * database object.
 */
package info.obvobex.startrackwebservices.db

import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteException
import android.util.Log
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * version must stay equal to DB_VERSION. Raising it needs a Migration that ends at the new number,
 * otherwise Room refuses to open a file still at the older version.
 */
@Database(
    entities = [
        VehicleTagEntity::class,
        JobStatusEntity::class,
        HistoryEventEntity::class,
        PendingFormEntity::class,
        UserEntity::class,
        JobTypeEntity::class,
        JobEntity::class,
        PoiEntity::class,
        PoiGroupEntity::class,
        FormEntity::class,
        CompletedFormEntity::class,
        ComposedPictureResponseEntity::class,
        ProductsEntity::class,
    ],
    version = 7,
    exportSchema = true,
)
/**
 * Room supplies the implementations of the abstract DAO getters below.
 */
abstract class AppDb : RoomDatabase() {

    abstract fun formDao(): FormDao

    abstract fun jobTypeDao(): JobTypeDao

    abstract fun jobStatusesDao(): JobStatusesDao

    abstract fun jobsDao(): JobsDao

    abstract fun historyEventDao(): HistoryEventDao

    abstract fun usersDao(): UsersDao

    abstract fun pendingFormDao(): PendingFormDao

    abstract fun completedFormDao(): CompletedFormDao

    abstract fun vehicleTagsDao(): VehicleTagsDao

    abstract fun poiDao(): PoiDao

    abstract fun poiGroupDao(): PoiGroupDao

    abstract fun composedPictureResponseDao(): ComposedPictureResponseDao

    abstract fun productsDao(): ProductsDao

    companion object {
        const val DB_VERSION = 7
        private const val DATABASE_NAME = "stsa_supervisor.db"
        /**
         * Monitor that getInstance synchronizes on.
         */
        private const val initLock = true
        @Volatile private var instance: AppDb? = null

        /**
         * Adds the VehicleTagEntity table; IF NOT EXISTS makes the step a no-op on a file that
         * already has it.
         */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("CREATE TABLE IF NOT EXISTS `VehicleTagEntity` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `vehicleCount` INTEGER NOT NULL, PRIMARY KEY(`id`))")
            }
        }

        /**
         * Creates six tables, each in its own try block. An SQLException on one table is logged at
         * debug level and the remaining tables are still created, so these errors never make the
         * migration itself fail.
         */
        private val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `JobEntity` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` INTEGER, `clientId` INTEGER NOT NULL, `creationDateTime` INTEGER, `objective` TEXT NOT NULL, `description` TEXT, `createdBy` INTEGER NOT NULL, `status` INTEGER NOT NULL, `assignedUserIds` TEXT, `startDay` TEXT, `startDateTime` INTEGER, `endDateTime` INTEGER, `poiId` INTEGER, `localPoiId` INTEGER, `address` TEXT, `contactName` TEXT, `contactEmail` TEXT, `phoneNumber` TEXT, `formIds` TEXT, `closedDateTime` INTEGER, `lastStatusChangeDate` INTEGER, `latestLocation` TEXT, `pendingUpdate` INTEGER NOT NULL, `historyEventId` INTEGER NOT NULL, `jobTypeId` INTEGER, `customFields` TEXT, `recurrenceFrequency` INTEGER, `recurrenceInterval` INTEGER, `recurrenceEndDate` INTEGER, `recurrenceExceptions` TEXT)")
                    // The unique index rejects two rows with the same non-null server id. Many
                    // rows may still have a null id, because SQLite treats NULLs as distinct;
                    // localId is the row key.
                    database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_JobEntity_id` ON `JobEntity` (`id`)")
                } catch (e: SQLException) {
                    Log.d("AppDb", "Migration(2,3) skipped. JobEntity or index error: " + e.message)
                }
                try {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `JobStatusEntity` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, `color` TEXT NOT NULL, `workflowRole` INTEGER NOT NULL, `index` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                } catch (e: SQLException) {
                    Log.d("AppDb", "Migration(2,3) skipped. JobStatusEntity error: " + e.message)
                }
                try {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `HistoryEventEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `type` INTEGER NOT NULL, `title` TEXT NOT NULL, `status` INTEGER NOT NULL, `extras` TEXT)")
                } catch (e: SQLException) {
                    Log.d("AppDb", "Migration(2,3) skipped. HistoryEventEntity error: " + e.message)
                }
                try {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `PendingFormEntity` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `responseId` INTEGER NOT NULL, `formId` INTEGER NOT NULL, `formTitle` TEXT NOT NULL, `currentPage` INTEGER NOT NULL, `responses` TEXT NOT NULL, `localJobId` INTEGER, `customEventGUID` TEXT, `timestamp` INTEGER NOT NULL, `completed` INTEGER NOT NULL, `readyToSend` INTEGER NOT NULL)")
                } catch (e: SQLException) {
                    Log.d("AppDb", "Migration(2,3) skipped. PendingFormEntity error: " + e.message)
                }
                try {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `UserEntity` (`id` INTEGER NOT NULL, `name` TEXT, `username` TEXT, `email` TEXT, `pictureUrl` TEXT, `phone` TEXT, `mobile` TEXT, `groupIds` TEXT, PRIMARY KEY(`id`))")
                } catch (e: SQLException) {
                    Log.d("AppDb", "Migration(2,3) skipped. UserEntity error: " + e.message)
                }
                try {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `JobTypeEntity` (`id` INTEGER NOT NULL, `name` TEXT NOT NULL, PRIMARY KEY(`id`))")
                } catch (e: SQLException) {
                    Log.d("AppDb", "Migration(2,3) skipped. JobTypeEntity error: " + e.message)
                }
            }
        }

        // No schema changes between versions 3 and 4.
        private val MIGRATION_3_4 = object : Migration(3, 4) {
            // Registered anyway so Room finds an unbroken path from 3 to 4 and does not refuse to
            // open the file.
            override fun migrate(database: SupportSQLiteDatabase) {
            }
        }

        private val MIGRATION_4_5 = object : Migration(4, 5) {
            // Both ALTERs share one try block. If the first throws, for example because jobTypeIds
            // already exists, the second is skipped and the error is logged. Existing rows get an
            // empty string in each added column.
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    database.execSQL("ALTER TABLE `JobStatusEntity` ADD COLUMN jobTypeIds TEXT DEFAULT ''")
                    database.execSQL("ALTER TABLE `JobStatusEntity` ADD COLUMN userGroupIds TEXT DEFAULT ''")
                } catch (e: SQLException) {
                    Log.wtf("userGroupIds jobTypeIds column skipped. Most likely column already exist.", e)
                }
            }
        }

        private val MIGRATION_5_6 = object : Migration(5, 6) {
            // Adds JobEntity.items, which is null for rows that already existed; an
            // SQLiteException is logged and swallowed so the upgrade continues.
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    database.execSQL("ALTER TABLE `JobEntity` ADD COLUMN items TEXT DEFAULT NULL")
                } catch (e: SQLiteException) {
                    Log.wtf("JobEntity.items table skipped. Most likely column already exist.", e)
                }
            }
        }

        private val MIGRATION_6_7 = object : Migration(6, 7) {
            // Creates the `Product` table keyed by id; an SQLiteException is logged and the
            // version still advances to 7.
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    database.execSQL("CREATE TABLE IF NOT EXISTS `Product` (`id` INTEGER NOT NULL, `code` TEXT, `name` TEXT, `catalogId` INTEGER NOT NULL, `catalogName` TEXT NOT NULL, `categoryId` INTEGER NOT NULL, `categoryName` TEXT NOT NULL, `price` TEXT NOT NULL, `description` TEXT, `pictureUrl` TEXT, `creationDatetimeIso` TEXT NOT NULL, `deactivated` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                } catch (e: SQLiteException) {
                    Log.wtf("Product table skipped. Most likely column already exist.", e)
                }
            }
        }

        /**
         * Room chains these by each migration's start and end version, not by array position. A
         * file at version 2 therefore runs 2→3, 3→4, 4→5, 5→6 and 6→7, in that order.
         */
        internal fun migrations(context: Context): Array<Migration> {
            return arrayOf(
                MIGRATION_1_2,
                MIGRATION_2_3,
                MIGRATION_3_4,
                MIGRATION_4_5,
                MIGRATION_5_6,
                MIGRATION_6_7,
            )
        }

        fun getInstance(context: Context): AppDb {
            // The first read happens outside the lock and is checked again inside it, so two
            // threads starting together build one database.
            return instance ?: synchronized(initLock) {
                // applicationContext keeps the long-lived instance from holding an Activity. The
                // instance is stored before the lock is released, so a thread that was waiting
                // finds it on the inner check.
                instance ?: Room.databaseBuilder(context.applicationContext, AppDb::class.java, DATABASE_NAME)
                    .addMigrations(*migrations(context))
                    .build()
                    .also { instance = it }
            }
        }
    }
}
