/*
 * Shared test helpers: the current application and its RE100 settings, a local server the app is
 * pointed at, and ActivityEntry opened on Mekarsari. They also give a loop that runs main-thread
 * callbacks until a condition holds, and raw reads and inserts on the app's tables.
 */
package id.co.talvolio.re100

import android.content.Context
import android.content.Intent
import android.os.Looper
import id.co.talvolio.re100.helper.database
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.nio.file.Paths

/**
 * A getter, so each call gives the current test's application.
 */
val app: Context get() = RuntimeEnvironment.getApplication()

val prefs get() = app.getSharedPreferences("RE100", Context.MODE_PRIVATE)

/** The stand-in wilayah and tagging server on a free port, with the app's settings pointed at it. */
fun startServer(): StandInServer = StandInServer(0, Paths.get("stubs/server/wilayah.tsv")).also {
    // Port 0 lets the system pick a free port, which port() reports. commit writes before
    // returning, so the URLs are set before any activity starts.
    prefs.edit()
        .putString("url_wilayah", "http://127.0.0.1:${it.port()}/restBridgingDagri")
        .putString("url_tagging", "http://127.0.0.1:${it.port()}")
        .commit()
}

/** ActivityEntry opened on the desa Mekarsari (52.01.01.2001), with the extras ActivityDesa gives it. */
fun openMekarsari(): ActivityEntry = Robolectric.buildActivity(ActivityEntry::class.java,
    Intent(app, ActivityEntry::class.java).putExtra("kode_dagri", "52.01.01.2001").putExtra("nama_dagri", "Mekarsari")).setup().get()

/** Runs the main looper until the condition holds, as the network answers arrive on it. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        // The sleep lets OkHttp's threads progress, and idle then runs the callbacks they posted
        // to the main looper; after 10 s the check fails the test.
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun rows(table: String, vararg columns: String): List<List<String?>> = app.database.use {
    // With no columns named, all columns come in table order. Each value is read with getString,
    // SQL NULL stays null, and the sequence ends when moveToNext fails.
    select(table, *columns).exec { generateSequence { if (moveToNext()) List(columnCount) { getString(it) } else null }.toList() }
}

fun insertDesa(kode: String, nama: String, foto1: String = "-", lat: Double = 0.0, lon: Double = 0.0) = app.database.use {
    // Derived columns: 52.01.01.2001 gives kode_bps 5201012001, nama_bps in upper case, and
    // kodekec 52.01.01, its first eight characters.
    insert("desa", "kode_bps" to kode.replace(".", ""), "nama_bps" to nama.uppercase(), "kode_dagri" to kode,
        "nama_dagri" to nama, "foto1" to foto1, "foto2" to "-", "foto3" to "-", "kodekec" to kode.substring(0, 8),
        "total_dusun" to 0, "total_kk" to 0, "stat_pln" to 0, "stat_nonpln" to 0, "stat_menyalur" to 0,
        "stat_nolistrik" to 0, "lat" to lat, "lon" to lon, "akurasi" to 0.0, "state" to 0)
}

fun insertDusun(kodedesa: String, nama: String, vararg counts: Int) = app.database.use {
    // total_kk is the sum of all counts, so 1, 2, 3, 4 gives 10. Fewer than four counts throws
    // ArrayIndexOutOfBoundsException.
    insert("dusun", "kodedesa" to kodedesa, "nama" to nama, "total_kk" to counts.sum(), "stat_pln" to counts[0],
        "stat_nonpln" to counts[1], "stat_menyalur" to counts[2], "stat_nolistrik" to counts[3])
}

/** The text of view `id` in each row that the list shows, after a layout pass. */
fun RecyclerView.rows(id: Int): List<String> {
    // Measuring and laying out at 1080 × 5000 px binds the rows first, and only rows that fit in
    // that height are returned.
    measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
    layout(0, 0, 1080, 5000)
    return List(childCount) { getChildAt(it).findViewById<TextView>(id).text.toString() }
}
