/*
 * Uploads Mekarsari from ActivityEntry to the local test server and checks what arrives: the
 * device IMEI, the desa fields, its photo file, and every dusun as JSON even while the list is
 * filtered. It then checks the server's reply in a success dialog, or a failure dialog when the
 * server is down.
 */
package id.co.talvolio.re100

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.telephony.TelephonyManager
import androidx.appcompat.widget.SearchView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    private val server = startServer()

    @Before
    fun seed() {
        // A 321-byte file where createImageFile would put foto1, so the upload can be checked by
        // its size.
        val photo = File(app.getExternalFilesDir("Pictures"), "foto1_52.01.01.2001.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(321)) }
        insertDesa("52.01.01.2001", "Mekarsari", foto1 = photo.path, lat = -8.5)
        insertDusun("52.01.01.2001", "KARANG", 1, 2, 3, 4)
        insertDusun("52.01.01.2001", "BARU", 5, 0, 0, 0)
        // The IMEI that Util.getIMEI reads through Robolectric's TelephonyManager.
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setImei("356938035643809")
    }

    @After
    fun stop() = server.stop()

    private fun upload(search: String = ""): AlertDialog {
        val entry = openMekarsari()
        entry.findViewById<SearchView>(R.id.action_search).setQuery(search, false)
        shadowOf(entry).clickMenuItem(R.id.upload_desa)
        // The progress dialog is an AlertDialog too: wait for the one that follows it.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog().let { it !is ProgressDialog && it.isShowing } }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    @Test
    fun uploadsTheVillageItsPhotoAndAllItsDusunEvenWhileSearchingAndShowsTheServersMessage() {
        // "KAR" hides BARU from the list, yet both dusun must be sent.
        val dialog = upload(search = "KAR")

        assertEquals("Upload Berhasil", shadowOf(dialog).title)
        // The message is the server's reply, shown as it comes.
        assertEquals("2 dusun diterima", shadowOf(dialog).message)
        assertEquals("356938035643809", server.imei)
        assertEquals("Mekarsari", server.fields["nama_dagri"])
        assertEquals("-8.5", server.fields["lat"])
        assertEquals(mapOf("foto1" to 321), server.files)
        assertEquals(true, server.dusun.contains("\"nama\":\"BARU\"") && server.dusun.contains("\"nama\":\"KARANG\""))
    }

    @Test
    fun anUnreachableServerShowsTheFailure() {
        server.stop()

        assertEquals("Upload Gagal", shadowOf(upload()).title)
    }
}
