/*
 * Runs MainActivity against the local test server. Six digits typed into the code view download
 * the kecamatan and desa into the database, save the code and move on to ActivityDesa, and a later
 * launch skips straight there. With the server down, the wait dialog closes, a failure dialog
 * shows and no code is kept.
 */
package id.co.talvolio.re100

import android.Manifest
import com.mukesh.OtpView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit makes a new instance per test, so each test has its own server and settings.
     */
    private val server = startServer()

    @After
    fun stop() = server.stop()

    @Test
    fun aCodeDownloadsItsKecamatanAndDesaAndLaterStartsGoStraightToTheVillages() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Manifest.permission.CAMERA in shadowOf(main).lastRequestedPermission.requestedPermissions, true)

        // Filling every cell fires the completion listener, which starts the download.
        main.findViewById<OtpView>(R.id.kodekec).setText("520101")
        waitUntil { main.isFinishing && rows("kecamatan").size == 2 }

        assertEquals("520101", prefs.getString("kode_kec", null))
        val started = shadowOf(main).nextStartedActivity
        assertEquals(ActivityDesa::class.java.name, started.component?.className)
        assertEquals("520101", started.getStringExtra("kode_kec"))
        assertEquals(listOf("52.01.01", "52.01.02"), rows("kecamatan", "kode_dagri").map { it[0] })
        // Every photo column starts as "-", kodekec is the kecamatan's kode_dagri, and all counts,
        // coordinates and state are 0.
        assertEquals(
            listOf(listOf("5201010002", "DOPANG", "52.01.01.2002", "Dopang", "-", "-", "-", "52.01.01", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0")),
            rows("desa").filter { it[0] == "5201010002" })
        assertEquals(3, rows("desa").size)

        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(true, again.isFinishing)
        assertEquals(ActivityDesa::class.java.name, shadowOf(again).nextStartedActivity.component?.className)
    }

    @Test
    fun aFailedDownloadClosesTheWaitSaysSoAndKeepsNoCode() {
        // Stopped before typing, so the download's connection fails.
        server.stop()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        main.findViewById<OtpView>(R.id.kodekec).setText("520101")
        waitUntil { ShadowDialog.getShownDialogs().size == 2 }

        assertEquals(listOf(false, true), ShadowDialog.getShownDialogs().map { it.isShowing })
        assertEquals("Download Gagal", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(false, prefs.contains("kode_kec"))
        assertEquals(false, main.isFinishing)
    }
}
