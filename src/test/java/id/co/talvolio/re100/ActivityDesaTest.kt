/*
 * Seeds one kecamatan, two desa and two dusun of Dopang, then opens ActivityDesa on kecamatan
 * 520101. It checks the village list, the dusun and KK totals, the coordinates and placeholder
 * photo, the tap that opens ActivityEntry, and the name search.
 */
package id.co.talvolio.re100

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import id.co.talvolio.re100.helper.database
import org.jetbrains.anko.db.insert
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityDesaTest {
    @Before
    fun seed() {
        // The kecamatan is stored as 52.01.01 while the activity is opened with 520101, and the
        // title check expects the screen to match the two.
        app.database.use { insert("kecamatan", "kode_bps" to "5201010", "nama_bps" to "GUNUNG SARI", "kode_dagri" to "52.01.01", "nama_dagri" to "Gunungsari") }
        insertDesa("52.01.01.2002", "Dopang", lat = -8.51234567, lon = 116.1234564)
        insertDesa("52.01.01.2001", "Mekarsari", foto1 = "/sdcard/foto1.jpg")
        // Dopang's totals: KARANG 1+2+3+4 = 10 KK and BARU 5, so 2 dusun and 15 KK. Mekarsari has
        // no dusun and shows 0 and 0.
        insertDusun("52.01.01.2002", "KARANG", 1, 2, 3, 4)
        insertDusun("52.01.01.2002", "BARU", 5, 0, 0, 0)
    }

    private fun start() = Robolectric.buildActivity(ActivityDesa::class.java, Intent(app, ActivityDesa::class.java).putExtra("kode_kec", "520101")).setup().get()

    @Test
    fun listsTheVillagesOfTheKecamatanWithTheirDusunTotalsAndOpensOne() {
        val desa = start()
        val rv = desa.findViewById<RecyclerView>(R.id.rv)

        assertEquals("Gunungsari", desa.supportActionBar?.title)
        // Dopang comes first though its code 2002 is higher, so the list is not expected in kode
        // order.
        assertEquals(listOf("Dopang", "Mekarsari"), rv.rows(R.id.nama))
        assertEquals(listOf("2", "0"), rv.rows(R.id.total_dusun))
        assertEquals(listOf("15", "0"), rv.rows(R.id.total_kk))
        // Six decimals, rounded: -8.51234567 gives -8.512346 and 116.1234564 gives 116.123456.
        assertEquals("-8.512346, 116.123456", rv.rows(R.id.koordinat)[0])
        // Dopang's foto1 is "-", so its row shows the noimage drawable.
        val noimage = rv.getChildAt(0).findViewById<ImageView>(R.id.foto).drawable as BitmapDrawable
        assertEquals(R.drawable.noimage, shadowOf(noimage).createdFromResId)

        // Row 1 is Mekarsari, whose click must pass its kode_dagri and nama_dagri on to
        // ActivityEntry.
        rv.getChildAt(1).findViewById<View>(R.id.main_container).performClick()
        val entry = shadowOf(desa).nextStartedActivity
        assertEquals(ActivityEntry::class.java.name, entry.component?.className)
        assertEquals("52.01.01.2001", entry.getStringExtra("kode_dagri"))
        assertEquals("Mekarsari", entry.getStringExtra("nama_dagri"))
    }

    @Test
    fun theSearchFiltersByNameAsTypedAndAnEmptyQueryListsAllAgain() {
        val desa = start()
        val rv = desa.findViewById<RecyclerView>(R.id.rv)
        val search = desa.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView

        search.setQuery("kars", false)
        assertEquals(listOf("Mekarsari"), rv.rows(R.id.nama))
        search.setQuery("", false)
        assertEquals(listOf("Dopang", "Mekarsari"), rv.rows(R.id.nama))
    }
}
