/*
 * Opens ActivityEntry on Mekarsari with all permissions granted. It checks that the screen sums
 * only that desa's dusun and lists and filters them by name. It also checks that a photo is stored
 * with the GPS fix current at that moment, and that a cancelled camera leaves the row as it was.
 */
package id.co.talvolio.re100

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ActivityEntryTest {
    @Before
    fun seed() {
        insertDesa("52.01.01.2001", "Mekarsari")
        insertDesa("52.01.01.2002", "Dopang")
        insertDusun("52.01.01.2001", "KARANG", 1, 2, 3, 4)
        insertDusun("52.01.01.2001", "BARU", 5, 0, 0, 0)
        // LAIN belongs to Dopang, so its 7 KK must stay out of Mekarsari's 15, which is 10 + 5.
        insertDusun("52.01.01.2002", "LAIN", 7, 0, 0, 0)
    }

    private fun start(): ActivityEntry {
        // Granted before the activity is built, so checks it makes while starting already see
        // them.
        shadowOf(app as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return openMekarsari()
    }

    @Test
    fun showsTheVillageTotalsAndItsDusunByNameWithTheirFilter() {
        val entry = start()
        val rv = entry.findViewById<RecyclerView>(R.id.rvdusun)

        assertEquals("2", entry.findViewById<TextView>(R.id.total_dusun).text.toString())
        assertEquals("15", entry.findViewById<TextView>(R.id.total_kk).text.toString())
        // BARU comes before KARANG, though KARANG was inserted first, so the dusun list is
        // expected in name order.
        assertEquals(listOf("BARU", "KARANG"), rv.rows(R.id.nama))
        // KARANG's total of 10 is 1+2+3+4.
        assertEquals(listOf("Total: 5 KK", "Total: 10 KK"), rv.rows(R.id.total_kk))

        // Here the SearchView sits in the layout and is found by id, unlike the one in
        // ActivityDesa's toolbar menu.
        val search = entry.findViewById<SearchView>(R.id.action_search)
        // Lower-case "ran" matches KARANG, so the filter ignores case.
        search.setQuery("ran", false)
        assertEquals(listOf("KARANG"), rv.rows(R.id.nama))
        search.setQuery("", false)
        assertEquals(listOf("BARU", "KARANG"), rv.rows(R.id.nama))
    }

    @Test
    fun aPhotoTakenIsSavedWithTheGpsPositionAndACancelledOneChangesNothing() {
        val entry = start()
        val gps = Location(LocationManager.GPS_PROVIDER).apply { latitude = -8.5; longitude = 116.1; accuracy = 4f }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(gps)
        // Running the looper delivers the simulated fix to the listener before the photo is taken.
        shadowOf(Looper.getMainLooper()).idle()

        entry.findViewById<ImageView>(R.id.foto2).performClick()
        val camera = shadowOf(entry).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        assertEquals(202, camera.requestCode)
        val photo = File(entry.mCurrentPhotoPath)
        // The file name is the slot and the kode_dagri, under the provider's pictures path.
        assertEquals("content://id.co.talvolio.re100.fileprovider/pictures/foto2_52.01.01.2001.jpg",
            camera.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT).toString())
        // Plays the camera app writing its photo before it returns RESULT_OK.
        photo.writeBytes(ByteArray(100))
        shadowOf(entry).receiveResult(camera.intent, Activity.RESULT_OK, null)

        // Only foto2 changes, to the file's path, and the fix -8.5, 116.1 with accuracy 4 is
        // written with it. take(1) picks Mekarsari, which was inserted first.
        assertEquals(listOf(listOf("-", photo.path, "-", "-8.5", "116.1", "4")),
            rows("desa", "foto1", "foto2", "foto3", "lat", "lon", "akurasi").take(1))
        assertEquals(true, entry.findViewById<ImageView>(R.id.foto2).drawable is BitmapDrawable)

        entry.findViewById<ImageView>(R.id.foto1).performClick()
        // A cancelled capture for foto1 leaves that column at "-".
        shadowOf(entry).receiveResult(shadowOf(entry).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("-", rows("desa", "foto1")[0][0])
    }
}
