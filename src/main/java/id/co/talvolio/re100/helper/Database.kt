/*
 * Creates the schema of kecamatan, desa and dusun and hands out one shared open helper through
 * getInstance, which both the Context.database property and databaseOf call, so every screen and
 * test in one application works on the same helper.
 */
package id.co.talvolio.re100.helper

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper

/**
 * The app's SQLite database, one instance per application. ActivityDesa reads desa by column index, so its columns
 * keep the order of model.Desa.
 */
class Database private constructor(val app: Context) : ManagedSQLiteOpenHelper(app, "re100.db", null, 1) {

    /**
     * Runs only when re100.db does not exist yet. kecamatan and desa have no key, so the same code
     * inserted twice gives two rows.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE kecamatan (kode_bps TEXT, nama_bps TEXT, kode_dagri TEXT, nama_dagri TEXT)")
        db.execSQL("CREATE TABLE desa (kode_bps TEXT, nama_bps TEXT, kode_dagri TEXT, nama_dagri TEXT," +
                " foto1 TEXT, foto2 TEXT, foto3 TEXT, kodekec TEXT, total_dusun INTEGER, total_kk INTEGER," +
                " stat_pln INTEGER, stat_nonpln INTEGER, stat_menyalur INTEGER, stat_nolistrik INTEGER," +
                " lat REAL, lon REAL, akurasi REAL, state INTEGER)")
        db.execSQL("CREATE TABLE dusun (id INTEGER PRIMARY KEY AUTOINCREMENT, kodedesa TEXT, nama TEXT, total_kk INTEGER," +
                " stat_pln INTEGER, stat_nonpln INTEGER, stat_menyalur INTEGER, stat_nolistrik INTEGER)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        private var instance: Database? = null

        @Synchronized
        fun getInstance(ctx: Context): Database {
            val app = ctx.applicationContext
            // A helper built for another application context is replaced rather than reused. Each
            // Robolectric test has its own application context.
            return instance?.takeIf { it.app === app } ?: Database(app).also { instance = it }
        }
    }
}

val Context.database: Database
    get() = Database.getInstance(this)

/**
 * Renamed on the JVM because a getDatabase(Context) method would clash with the getter of the
 * database property.
 */
@JvmName("databaseOf")
fun Context.getDatabase(): Database = database
