/*
 * Drives ActivityTambahDusun through the intents ActivityEntry sends. The tambah menu gives an
 * empty form that inserts, and a tapped dusun gives a filled form that updates its row by id.
 * Hapus deletes only after the dialog's positive answer, and asks nothing on a form that was never
 * saved.
 */
package id.co.talvolio.re100

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ActivityTambahDusunTest {
    @Before
    fun seed() {
        insertDesa("52.01.01.2001", "Mekarsari")
        insertDusun("52.01.01.2001", "KARANG", 1, 2, 3, 4)
    }

    private fun form(intent: Intent) = Robolectric.buildActivity(ActivityTambahDusun::class.java, intent).setup().get()

    /**
     * zip stops at the shorter list, so passing fewer values leaves the later fields as they were.
     */
    private fun ActivityTambahDusun.fill(vararg values: String) =
        listOf(R.id.namadusun, R.id.stat_pln, R.id.stat_nonpln, R.id.stat_menyalur, R.id.stat_nolistrik)
            .zip(values).forEach { (id, value) -> findViewById<EditText>(id).setText(value) }

    @Test
    fun tambahSavesANewDusunInUpperCaseWithTheSumOfItsCountsAnEmptyOneZero() {
        val entry = openMekarsari()
        shadowOf(entry).clickMenuItem(R.id.tambah)
        val form = form(shadowOf(entry).nextStartedActivity)
        assertEquals("", form.findViewById<EditText>(R.id.namadusun).text.toString())

        // The empty stat_nonpln is saved as 0 and the name in upper case. total_kk is 5 + 0 + 3 +
        // 2 = 10.
        form.fill("Baru", "5", "", "3", "2")
        shadowOf(form).clickMenuItem(R.id.simpan)

        assertEquals(true, form.isFinishing)
        // drop(1) leaves out the autoincrement id, and last() is the newly inserted row.
        assertEquals(listOf("52.01.01.2001", "BARU", "10", "5", "0", "3", "2"), rows("dusun").last().drop(1))
    }

    @Test
    fun aTappedDusunOpensFilledAndSimpanUpdatesThatRowEvenRenamed() {
        val entry = openMekarsari()
        // rows() first runs a layout pass, so child 0, KARANG, exists to be clicked.
        entry.findViewById<RecyclerView>(R.id.rvdusun).apply { rows(R.id.nama) }.getChildAt(0).findViewById<View>(R.id.container).performClick()
        val form = form(shadowOf(entry).nextStartedActivity)
        assertEquals("KARANG", form.findViewById<EditText>(R.id.namadusun).text.toString())
        assertEquals("4", form.findViewById<EditText>(R.id.stat_nolistrik).text.toString())

        form.fill("karang lor", "1", "2", "3", "10")
        shadowOf(form).clickMenuItem(R.id.simpan)

        // There is still one row with id 1, now named KARANG LOR with 1 + 2 + 3 + 10 = 16 KK, so
        // the save updated by id instead of inserting.
        assertEquals(listOf(listOf("1", "52.01.01.2001", "KARANG LOR", "16", "1", "2", "3", "10")), rows("dusun"))
    }

    /**
     * Idling the main looper lets the work the button posts run before the row count is checked.
     */
    private fun answer(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun hapusDeletesOnlyAfterYa() {
        val opened = Intent(app, ActivityTambahDusun::class.java).putExtra("id", 1).putExtra("kodedesa", "52.01.01.2001")
        val form = form(opened)
        shadowOf(form).clickMenuItem(R.id.hapus)
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(1, rows("dusun").size)

        shadowOf(form).clickMenuItem(R.id.hapus)
        answer(DialogInterface.BUTTON_POSITIVE)
        assertEquals(0, rows("dusun").size)
        assertEquals(true, form.isFinishing)
    }

    @Test
    fun hapusOnAFormNeverSavedAsksNothing() {
        val form = form(Intent(app, ActivityTambahDusun::class.java).putExtra("kodedesa", "52.01.01.2001"))
        shadowOf(form).clickMenuItem(R.id.hapus)

        assertEquals(null, ShadowDialog.getLatestDialog())
        assertEquals(1, rows("dusun").size)
    }
}
