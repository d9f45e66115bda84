package id.co.talvolio.re100

import android.content.Context
import android.os.Looper
import id.co.talvolio.re100.helper.database
import org.jetbrains.anko.db.select
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.nio.file.Paths

val app: Context get() = RuntimeEnvironment.getApplication()

val prefs get() = app.getSharedPreferences("RE100", Context.MODE_PRIVATE)

/** The stand-in wilayah and tagging server on a free port, with the app's settings pointed at it. */
fun startServer(): StandInServer = StandInServer(0, Paths.get("stubs/server/wilayah.tsv")).also {
    prefs.edit()
        .putString("url_wilayah", "http://127.0.0.1:${it.port()}/restBridgingDagri")
        .putString("url_tagging", "http://127.0.0.1:${it.port()}")
        .commit()
}

/** Runs the main looper until the condition holds, as the network answers arrive on it. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun rows(table: String, vararg columns: String): List<List<String?>> = app.database.use {
    select(table, *columns).exec { generateSequence { if (moveToNext()) List(columnCount) { getString(it) } else null }.toList() }
}
