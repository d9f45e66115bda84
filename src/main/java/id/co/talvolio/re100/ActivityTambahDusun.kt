/*
 * An Android screen that creates, edits or deletes one row of the "dusun" table. onCreate reads an
 * "id" extra into idDusun, and a nonzero id fills the form with that row's name and four household
 * counts. The save menu action sums the counts into total_kk, then either updates a matching row
 * or inserts a new one under the "kodedesa" extra, and closes the screen. The delete action asks
 * for confirmation first and runs only when idDusun is positive.
 */
package id.co.talvolio.re100

import android.content.DialogInterface
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import id.co.talvolio.re100.helper.getDatabase
import kotlinx.android.synthetic.main.activity_tambah_dusun.*
import org.jetbrains.anko.db.delete
import org.jetbrains.anko.db.insert
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update

class ActivityTambahDusun : AppCompatActivity() {
    /**
     * Zero marks a new dusun. It is set once in onCreate, and a missing "id" extra also gives 0.
     * Both menu actions read it.
     */
    var idDusun = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tambah_dusun)
        toolbar.title = "Tambah Dusun"
        setSupportActionBar(toolbar)
        idDusun = intent.getIntExtra("id", 0)
        if (idDusun != 0)
            this.getDatabase().use {
                // The column order here fixes the getString indexes below: 0 is nama, and 1 to 4
                // are the four stat_ counts in this order.
                select("dusun", "nama", "stat_pln", "stat_nonpln", "stat_menyalur", "stat_nolistrik")
                    .whereArgs("id={id}",
                        "id" to idDusun
                    )
                    .exec {
                        // If no row has this id, the form stays empty, and saving later finds no
                        // row and takes the insert branch.
                        if (this.moveToFirst()){
                            namadusun.setText(getString(0))
                            stat_pln.setText(getString(1))
                            stat_nonpln.setText(getString(2))
                            stat_menyalur.setText(getString(3))
                            stat_nolistrik.setText(getString(4))
                        }
                    }
            }

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.dusun, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.simpan){
            this.getDatabase().use {
                val kodedesa = intent.getStringExtra("kodedesa")
                // An empty or non-numeric field counts as 0.
                val pln = stat_pln.text.toString().toIntOrNull() ?: 0
                val nonpln = stat_nonpln.text.toString().toIntOrNull() ?: 0
                val menyalur = stat_menyalur.text.toString().toIntOrNull() ?: 0
                val nolistrik = stat_nolistrik.text.toString().toIntOrNull() ?: 0
                // For example, fields of 3, 5, empty and 2 give pln 3, nonpln 5, menyalur 0 and
                // nolistrik 2, so totalkk is 10.
                val totalkk = pln + nonpln + menyalur + nolistrik
                // An opened dusun is matched by idDusun, so a changed name renames it; a new one by
                // uppercased name within kodedesa.
                select("dusun", "id").whereArgs(if (idDusun != 0) "id={id}" else "nama={nama} and kodedesa={desa}",
                    "id" to idDusun,
                    "desa" to kodedesa,
                    "nama" to namadusun.text.toString().toUpperCase()
                ).exec {
                    if (this.moveToFirst()){
                        // The id of the matched row, not idDusun, selects the row to update, so a
                        // new entry whose name already exists in the village overwrites that row.
                        val id = getInt(0)
                        update("dusun",
                            "nama" to namadusun.text.toString().toUpperCase(),
                            "total_kk" to totalkk,
                            "stat_pln" to pln,
                            "stat_nonpln" to nonpln,
                            "stat_menyalur" to menyalur,
                            "stat_nolistrik" to nolistrik
                        ).whereArgs("id={id}",
                            "id" to id
                        ).exec()
                    } else {
                        insert("dusun",
                            "kodedesa" to kodedesa,
                            "nama" to namadusun.text.toString().toUpperCase(),
                            "total_kk" to totalkk,
                            "stat_pln" to pln,
                            "stat_nonpln" to nonpln,
                            "stat_menyalur" to menyalur,
                            "stat_nolistrik" to nolistrik
                        )
                    }
                }
                // finish runs after either branch, so the screen closes once the row is written.
                finish()
            }
        } else if (item?.itemId == R.id.hapus && idDusun > 0){
            // The positive-button handler opens its own database use block, because it runs later,
            // when the dialog is answered, and not inside this call.
            AlertDialog.Builder(this).setMessage("Anda yakin ingin menghapus dusun "+namadusun.text).setPositiveButton("Ya", DialogInterface.OnClickListener { dialog, which ->
                this.getDatabase().use {
                    delete("dusun", "id={id}",
                        "id" to idDusun
                    )
                    finish()
                }
            }).setNegativeButton("Tidak", DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
            }).show()
        }

        // Every item, handled or not, is reported as consumed.
        return true
    }
}
