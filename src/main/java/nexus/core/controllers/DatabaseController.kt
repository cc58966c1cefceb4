/*
 * Opens a password-keyed database file under a given path through a Selekt open helper, brings its
 * schema up to date with a migrations table, and gives callers the open handle. openConnection
 * must run first, because connection, run, applyMigration and runInTransaction all read
 * databaseHelper, which it sets. closeConnection closes that helper, and deleteDatabase drops it
 * for the open name. The controller registers itself in the core's storage on construction and is
 * also the helper's lifecycle callback, whose hooks here only log.
 */
package nexus.core.controllers

import android.content.Context
import android.util.Base64
import android.util.Log

import com.bloomberg.selekt.SQLiteJournalMode
import com.bloomberg.selekt.android.ISQLiteOpenHelper
import com.bloomberg.selekt.android.SQLiteDatabase
import com.bloomberg.selekt.android.SQLiteOpenHelper
import com.bloomberg.selekt.android.SQLiteOpenParams

import java.io.File

import kotlinx.coroutines.newSingleThreadContext
import kotlinx.coroutines.withContext

import nexus.core.NCPCore
import nexus.core.db.InitMigration
import nexus.core.db.Migration
import nexus.core.db.SQLiteMigrationManager
import nexus.core.extentions.NCPContext
import nexus.core.kit.Account
import nexus.core.kit.AnyController
import nexus.core.util.Logger

class DatabaseController(core: NCPCore, var dbPath: String): AnyController(core),
    ISQLiteOpenHelper.Callback {
    /**
     * Name passed to the last openConnection; deleteDatabase compares against it to decide whether
     * to close the helper first.
     */
    var dbName: String? = null
    /**
     * Null until openConnection runs, and set back to null when deleteDatabase removes the open
     * database.
     */
    var databaseHelper: SQLiteOpenHelper? = null

    private val migrationManager = SQLiteMigrationManager()

    init {
        // Registration happens at construction, so the controller can be found in core storage
        // before any database is opened.
        core.storage["DatabaseController"] = this
    }

    override fun switchAccount(account: Account) {
    }

    override fun socketChange(state: NetworkController.ConnectionState) {

    }

    override fun reSync() {

    }

    /**
     * Each read asks the helper for its writable database, and it throws if openConnection has not
     * set the helper.
     */
    val connection get(): SQLiteDatabase {
        return databaseHelper!!.writableDatabase
    }

    /**
     * Any failure here is logged and rethrown, so callers can tell whether the database opened and
     * migrated.
     */
    fun openConnection(context: Context, dbName: String, dbPass: String) {
        try {
            val ctx = NCPContext(dbPath, context)
            Logger.log(TAG, "openConnection with $dbName")
            val dbFile = ctx.getDatabasePath(dbName)

            // Creates the missing parent directory so the helper can create the database file
            // inside it.
            if(!dbFile.exists() && dbFile.parent != null) {
                val dbDirFile = dbFile.parentFile
                dbDirFile?.mkdirs()
            }

            this.dbName = dbName
            // The decoded password is the database's encryption key
            val bytePass  = Base64.decode(dbPass, Base64.DEFAULT)
            // The helper is fixed at version 1 with WAL journaling, so schema changes come from
            // the migrations below rather than from onUpgrade, which only logs.
            databaseHelper = SQLiteOpenHelper(
                ctx,
                ISQLiteOpenHelper.Configuration(this, bytePass, dbName),
                1,
                SQLiteOpenParams(SQLiteJournalMode.WAL)
            )
            // The migrations table must exist before pending migrations are worked out against it.
            if (!migrationManager.hasMigrationsTable(connection)) {
                migrationManager.createMigrationsTable(connection)
            }

            // The manager picks the pending ones among the listed migrations for this connection,
            // and then applies them in one pass.
            val migrations = listOf(InitMigration())
            val neededMigrations = migrationManager.getPendingMigrations(connection, migrations)
            migrationManager.migrateDatabase(connection, neededMigrations)
        } catch(ex: Exception) {
            Logger.log("$TAG: openConnection", ex.message ?: "", true)
            throw ex
        }
    }

    /**
     * Does nothing when no helper is set or the database is not open, so calls made before
     * openConnection are skipped without error.
     */
    fun applyMigration(vararg migrations: Migration) {
        Logger.log(TAG, "applyMigration")
        val database = databaseHelper?.writableDatabase
        if(database != null && database.isOpen) {
            val neededMigrations = migrationManager.getPendingMigrations(database, migrations.toList())
            migrationManager.migrateDatabase(database, neededMigrations)
        }
    }

    fun closeConnection() {
        Logger.log(TAG, "close")
        databaseHelper?.close()
    }

    fun deleteDatabase(dbName: String): Boolean {
        Logger.log(TAG, "deleteConnection with $dbName")
        var isDeleted = false
        try {
            // Only the helper of the currently open database is closed and dropped; deleting
            // another name leaves the connection open.
            if(dbName == this.dbName && databaseHelper != null) {
                databaseHelper?.close()
                databaseHelper = null
            }
            // The path is built as dbPath, a slash, the name and ".db", so dbPath "/data/x" with
            // "main" gives "/data/x/main.db".
            val dbFile = File("$dbPath/$dbName.db")
            if(dbFile.exists()) {
                isDeleted = SQLiteDatabase.deleteDatabase(dbFile)
            }
        } catch(ex: Exception) {
            // Failures are logged, and the method then returns false.
            Log.e(TAG, "deleteConnection: ${ex.message}")
        }
        return isDeleted
    }

    /**
     * Passes the writable database to the statement as its receiver and discards what it returns;
     * throws when no helper is set.
     */
    fun <T> run(statement: (SQLiteDatabase.() -> T)) {
        try {
            if(databaseHelper != null) {
                val db = databaseHelper
                statement.invoke(db!!.writableDatabase)
            } else {
                throw Exception("$TAG: connection not found")
            }
        } catch (ex: Exception) {
            throw ex
        }
    }

    /**
     * Each call creates its own single-thread dispatcher named "DB" and closes it after the block,
     * so the whole transaction runs on that one thread.
     */
    suspend fun <T> runInTransaction(block: suspend SQLiteDatabase.() -> T): T = newSingleThreadContext("DB").use { dispatcher -> withContext(dispatcher) {
        // Errors from ending the transaction are logged rather than thrown, so they never replace
        // the block's own exception.
        fun endTransaction() {
            try {
                databaseHelper?.writableDatabase?.endTransaction()
            } catch (ex: Exception) {
                Logger.log(TAG, ex.message ?: "")
            }
        }
        var returnContainer: T

        databaseHelper?.writableDatabase?.beginExclusiveTransaction()
        try {
            returnContainer = block(databaseHelper!!.writableDatabase)
            // The transaction is marked successful only after the block returns; on any throwable
            // it is ended without that mark, which rolls it back.
            databaseHelper!!.writableDatabase.setTransactionSuccessful()
        } catch (e: Throwable) {
            endTransaction()
            throw e
        }
        endTransaction()

        return@withContext returnContainer
    }
    }

    override fun onCreate(database: SQLiteDatabase) {
        Logger.log(TAG, "onCreate: ${database.path}")
    }

    override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        Logger.log(TAG, "onUpgrade: ${database.path} " +
                        "oldVersion: $oldVersion" +
                        "newVersion: $newVersion")
    }

    override fun onDowngrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        super.onDowngrade(database, oldVersion, newVersion)
        Logger.log(TAG, "onDowngrade: ${database.path} " +
                "oldVersion: $oldVersion" +
                "newVersion: $newVersion")
    }

    override fun onConfigure(database: SQLiteDatabase) {
        super.onConfigure(database)
        Logger.log(TAG, "onConfigure: ${database.path}")
    }

    override fun onOpen(database: SQLiteDatabase) {
        super.onOpen(database)
        Logger.log(TAG, "onOpen: ${database.path}")
    }

    companion object {
        private const val TAG = "DatabaseController"
    }
}
