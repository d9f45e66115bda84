/*
 * Checks the kabupaten list, which the activity fills with nothing seeded and no server running.
 * It also checks the name search, and that tapping Lombok Timur opens KecamatanActivity on kab
 * 5202 with three kecamatan.
 */
package id.co.talvolio.re100

import android.view.View
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KabupatenActivityTest {
    @Test
    fun theKabupatenSearchFiltersAndATapOpensItsKecamatan() {
        val kabupaten = Robolectric.buildActivity(KabupatenActivity::class.java).setup().get()
        val rv = kabupaten.findViewById<RecyclerView>(R.id.rv)
        val search = kabupaten.findViewById<Toolbar>(R.id.toolbar3).menu.findItem(R.id.action_search).actionView as SearchView
        assertEquals(listOf("Lombok Barat", "Lombok Timur", "Tes"), rv.rows(R.id.nama_kabupaten))

        // Lower-case "timur" still matches, so the search ignores case.
        search.setQuery("timur", false)
        assertEquals(listOf("Lombok Timur"), rv.rows(R.id.nama_kabupaten))
        search.setQuery("", false)
        assertEquals(listOf("Lombok Barat", "Lombok Timur", "Tes"), rv.rows(R.id.nama_kabupaten))

        // The query was cleared just before, so child 1 is Lombok Timur again.
        rv.getChildAt(1).findViewById<View>(R.id.main_container).performClick()
        val opened = shadowOf(kabupaten).nextStartedActivity
        assertEquals("5202", opened.getStringExtra("kab"))
        // The intent the tap started is replayed into a real KecamatanActivity.
        val kecamatan = Robolectric.buildActivity(KecamatanActivity::class.java, opened).setup().get()
        assertEquals(listOf("Gunungsari", "Lingsar", "Tes"), kecamatan.findViewById<RecyclerView>(R.id.rv).rows(R.id.nama))
    }
}
