/*
 * Shows a searchable list of villages read from the local SQLite database, with the toolbar titled
 * by the district name found for the six-character "kode_kec" intent extra. onCreate resolves that
 * title, then binds the RecyclerView to the shared listDesa and loads it. searchDesa empties and
 * refills that same list from the desa table, adding per-village dusun counts and summed total_kk
 * from the dusun table, then tells the adapter to redraw. The SearchView listener calls searchDesa
 * on every text change or submit, and each bound row opens ActivityEntry with the village code and
 * name when tapped.
 */
package id.co.talvolio.re100

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import id.co.talvolio.re100.helper.getDatabase
import id.co.talvolio.re100.model.Desa
import kotlinx.android.synthetic.main.activity_desa.*
import org.jetbrains.anko.db.select

class ActivityDesa : AppCompatActivity() {

    val TAG = "ActivityDesa"
    /**
     * The adapter holds this same list object, not a copy, so searchDesa clears and refills it in
     * place and only needs notifyDataSetChanged to show the new rows.
     */
    var listDesa: MutableList<Desa> = mutableListOf()
    var kodeKecamatan: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_desa)

        kodeKecamatan = intent.getStringExtra("kode_kec")
        // The extra is cut into three two-character parts, so "123456" becomes "12.34.56" for the
        // kode_dagri lookup; a missing extra yields "null.null.null" through the string template,
        // and a value shorter than six characters makes substring throw.
        val provinsi = kodeKecamatan?.substring(0, 2)
        val kabupaten = kodeKecamatan?.substring(2, 4)
        val kecamatan = kodeKecamatan?.substring(4, 6)

        val kodeKec = "$provinsi.$kabupaten.$kecamatan"

        this.getDatabase().use {

            // Only the first matching row's nama_dagri becomes the title; with no match the
            // toolbar keeps the title it already has.
            select("kecamatan", "nama_dagri").whereArgs("kode_dagri={k}", "k" to kodeKec).exec {
                if (moveToFirst()) {
                    toolbar.title = getString(0)
                }
            }
        }

        setSupportActionBar(toolbar)

        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = DesaAdapter(listDesa)
        searchDesa("")

    }

    override fun onResume() {
        // Reloads the list each time the activity returns to the foreground, so on first start the
        // list is queried both here and in onCreate.
        searchDesa("")
        super.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)

        val searchItem: MenuItem = menu.findItem(R.id.action_search)
        val sv = searchItem.actionView as SearchView
        sv.queryHint = "Cari desa"

        // Both callbacks treat null or empty text as showing every village, and return true to
        // mark the event as handled.
        sv.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                if (query.isNullOrEmpty()) {
                    searchDesa("")
                } else {
                    Log.d("SEARCH", query)
                    searchDesa(query)
                }
                return true
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                if (newText.isNullOrEmpty()) {
                    searchDesa("")
                } else {
                    Log.d("SEARCH", newText)
                    searchDesa(newText)
                }
                return true
            }
        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each village found costs two extra queries on dusun, so a search returning n villages runs
     * 2n + 1 queries; the two branches differ only in the where clause.
     */
    fun searchDesa(query: String) {
        listDesa.clear()
        this.getDatabase().use {

            if (query.isEmpty()) {
                select("desa")
                        .orderBy("nama_bps")
                        .exec {
                            while (moveToNext()) {
                                // Column 2 of desa is the village code matched against
                                // dusun.kodedesa.
                                val kodeDesa = getString(2)
                                var total_dusun = 0
                                var total_kk = 0

                                select("dusun").whereArgs("kodedesa = {kodedesa}", "kodedesa" to kodeDesa).exec {
                                    // count is the number of dusun rows for this village, 0 when
                                    // there are none.
                                    total_dusun = count
                                }

                                select("dusun", "sum(total_kk)").whereArgs("kodedesa = {kodedesa}", "kodedesa" to kodeDesa).exec {
                                    // An aggregate sum always yields exactly one row, so
                                    // moveToFirst has a row to land on even when the village has
                                    // no dusun.
                                    moveToFirst()
                                    total_kk = getInt(0)
                                }

                                // Desa is filled by column position: 0 to 7 as strings, 10 to 13
                                // as ints, 14 and 15 as doubles, while columns 8 and 9 are skipped
                                // in favour of the computed totals, so reordering the desa table's
                                // columns shifts every field.
                                listDesa.add(
                                        Desa(
                                                getString(0),
                                                getString(1),
                                                getString(2),
                                                getString(3),
                                                getString(4),
                                                getString(5),
                                                getString(6),
                                                getString(7),
                                                total_dusun,
                                                total_kk,
                                                getInt(10),
                                                getInt(11),
                                                getInt(12),
                                                getInt(13),
                                                getDouble(14),
                                                getDouble(15)
                                        )
                                )
                            }

                            // Runs once after the loop, so the adapter redraws once per search
                            // rather than once per row.
                            rv.adapter?.notifyDataSetChanged()
                        }

            } else {
                // The query is wrapped in % on both sides, so "sari" matches any nama_bps
                // containing that text.
                select("desa")
                        .whereArgs("nama_bps like {query}", "query" to "%$query%")
                        .orderBy("nama_bps")
                        .exec {
                            while (moveToNext()) {
                                val kodeDesa = getString(2)
                                var total_dusun = 0
                                var total_kk = 0

                                select("dusun").whereArgs("kodedesa = {kodedesa}", "kodedesa" to kodeDesa).exec {
                                    total_dusun = count
                                }

                                select("dusun", "sum(total_kk)").whereArgs("kodedesa = {kodedesa}", "kodedesa" to kodeDesa).exec {
                                    moveToFirst()
                                    total_kk = getInt(0)
                                }

                                listDesa.add(
                                        Desa(
                                                getString(0),
                                                getString(1),
                                                getString(2),
                                                getString(3),
                                                getString(4),
                                                getString(5),
                                                getString(6),
                                                getString(7),
                                                total_dusun,
                                                total_kk,
                                                getInt(10),
                                                getInt(11),
                                                getInt(12),
                                                getInt(13),
                                                getDouble(14),
                                                getDouble(15)
                                        )
                                )
                            }

                            rv.adapter?.notifyDataSetChanged()
                        }
            }
        }

    }

    /**
     * Reads positions straight from the list it was given, so its size and items always follow
     * whatever searchDesa last put there.
     */
    class DesaAdapter(private val list: List<Desa>) : RecyclerView.Adapter<DesaViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DesaViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return DesaViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: DesaViewHolder, position: Int) {
            val desa: Desa = list[position]
            holder.bind(desa)
        }

        override fun getItemCount(): Int = list.size

    }

    /**
     * The row layout is inflated without attaching it to the parent, because RecyclerView attaches
     * it itself; views are looked up as nullable, so any id absent from desa_item2 simply skips
     * its binding.
     */
    class DesaViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.desa_item2, parent, false)) {

        private val grip: View? = itemView.findViewById(R.id.grip)
        private val container: LinearLayout? = itemView.findViewById(R.id.main_container)
        private val nama: TextView? = itemView.findViewById(R.id.nama)
        private val total_dusun: TextView? = itemView.findViewById(R.id.total_dusun)
        private val total_kk: TextView? = itemView.findViewById(R.id.total_kk)
        private val foto: ImageView? = itemView.findViewById(R.id.foto)
        private val koordinat: TextView? = itemView.findViewById(R.id.koordinat)

        fun bind(data: Desa) {
            nama?.text = data.nama_dagri
            total_dusun?.text = data.total_dusun.toString()
            total_kk?.text = data.total_kk.toString()
            // A new random colour is picked on every bind, so a row's grip colour can change when
            // it is scrolled away and rebound.
            grip?.setBackgroundColor(getRandomMaterialColor("500"))

            container?.setOnClickListener {
                val intent = Intent(itemView.context, ActivityEntry::class.java)
                intent.putExtra("kode_dagri", data.kode_dagri)
                intent.putExtra("nama_dagri", data.nama_dagri)
                itemView.context.startActivity(intent)
            }

            Log.d("HOLDER_DESA", "${data.lat}, ${data.lon}")

            // Coordinates are shown to six decimals, for example -6.12345678 becomes -6.123457; a
            // null lat or lon prints as "null".
            koordinat?.text = "${data.lat?.round(6)}, ${data.lon?.round(6)}"

            // A null, empty or "-" photo value shows the noimage placeholder; anything else is
            // parsed as a URI and loaded into the ImageView.
            if (data.foto1.isNullOrEmpty() || data.foto1 == "-") {
                foto?.setImageDrawable(itemView.resources.getDrawable(R.drawable.noimage))
            } else {
                foto?.setImageURI(Uri.parse(data.foto1))
            }
        }

        /**
         * Looks up the array resource "mdcolor_" + typeColor by name at runtime; if none exists
         * the identifier is 0 and gray is returned.
         */
        fun getRandomMaterialColor(typeColor: String): Int {
            var returnColor = Color.GRAY
            val arrayId = itemView.resources.getIdentifier("mdcolor_$typeColor", "array", itemView.context.packageName)

            if (arrayId != 0) {
                val colors = itemView.resources.obtainTypedArray(arrayId)
                // Math.random is below 1, so the index runs from 0 to length minus 1; recycle then
                // releases the TypedArray after the colour is read.
                val index = (Math.random() * colors.length()).toInt()
                returnColor = colors.getColor(index, Color.GRAY)
                colors.recycle()
            }
            return returnColor
        }
    }
}

/**
 * Builds 10 to the power decimals by repeated multiplication, then rounds with rint; for 1.2345678
 * and 6 decimals, 1234567.8 rounds to 1234568, giving 1.234568, and exact halves go to the even
 * neighbour, so 2.5 with 0 decimals gives 2.0.
 */
fun Double.round(decimals: Int): Double {
    var multiplier = 1.0
    repeat(decimals) { multiplier *= 10 }
    return Math.rint(this * multiplier) / multiplier
}
