/*
 * Lists kabupaten in a RecyclerView, narrows them with a toolbar SearchView, and opens
 * KecamatanActivity when a row is tapped. The adapter and the search share one mutable list,
 * dataKabupaten. onCreate adds a row to that list and hands the list itself to the adapter. Each
 * query clears and refills the list in place from a snapshot, then tells the adapter to redraw.
 * The snapshot is only taken on the first query, which comes after onCreate, so it includes the
 * row that onCreate added.
 */
package id.co.talvolio.re100

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.widget.SearchView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class KabupatenActivity : AppCompatActivity(), SearchView.OnQueryTextListener {

    /**
     * One list row. logo is a drawable resource id, kode is passed on when the row is tapped, and
     * the counts are shown as plain numbers.
     */
    data class Kabupaten(
        val logo : Int,
        val kode: String,
        val nama_kabupaten : String,
        val jumlah_kecamatan : Int,
        val jumlah_desa : Int,
        val jumlah_kk : Int,
        val stat_pln: Int,
        val stat_nonpln: Int,
        val stat_menyalur: Int,
        val stat_nolistrik: Int
    )

    /**
     * The item layout is inflated without attaching it to parent, because RecyclerView attaches
     * item views itself. Each view is looked up once per holder, and a missing id is skipped by
     * the safe calls in bind.
     */
    class KabupatenViewHolder(inflater: LayoutInflater, parent: ViewGroup) : RecyclerView.ViewHolder(inflater.inflate(R.layout.kabupaten_item, parent, false)) {
        private val container = itemView.findViewById<LinearLayout>(R.id.main_container)
        private val logo = itemView.findViewById<ImageView?>(R.id.logo_kabupaten)
        private val nama_kabupaten = itemView.findViewById<TextView?>(R.id.nama_kabupaten)
        private val jumlah_kecamatan = itemView.findViewById<TextView?>(R.id.total_kecamatan)
        private val jumlah_desa = itemView.findViewById<TextView?>(R.id.total_desa)
        private val jumlah_kk = itemView.findViewById<TextView?>(R.id.total_kk)
        private val stat_pln = itemView.findViewById<TextView?>(R.id.stat_sudah_pln)
        private val stat_nonpln = itemView.findViewById<TextView?>(R.id.stat_non_pln)
        private val stat_menyalur = itemView.findViewById<TextView?>(R.id.stat_menyalur)
        private val stat_nolistrik = itemView.findViewById<TextView?>(R.id.stat_no_listrik)

        /**
         * Holders are reused for other positions, so every field and the click listener are set
         * again here. The listener captures this row's data, not the holder's first row.
         */
        fun bind(data : Kabupaten) {
            logo?.setImageResource(data.logo)
            nama_kabupaten?.text = data.nama_kabupaten
            jumlah_kecamatan?.text = data.jumlah_kecamatan.toString()
            jumlah_desa?.text = data.jumlah_desa.toString()
            jumlah_kk?.text = data.jumlah_kk.toString()
            stat_pln?.text = data.stat_pln.toString()
            stat_nonpln?.text = data.stat_nonpln.toString()
            stat_menyalur?.text = data.stat_menyalur.toString()
            stat_nolistrik?.text = data.stat_nolistrik.toString()

            container?.setOnClickListener {

                val intent = Intent(itemView.context, KecamatanActivity::class.java)
                intent.apply {
                    // For example, tapping Lombok Barat sends "5201" under the key "kab".
                    putExtra("kab", data.kode)
                }
                itemView.context.startActivity(intent)

            }

        }

    }

    /**
     * The adapter keeps a reference to the list it is given, so later in-place changes to
     * dataKabupaten show up after a notify call.
     */
    class KabupatenAdapter(private val list : List<Kabupaten>) : RecyclerView.Adapter<KabupatenViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KabupatenViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return KabupatenViewHolder(inflater, parent)
        }

        override fun getItemCount(): Int = list.size

        override fun onBindViewHolder(holder: KabupatenViewHolder, position: Int) {
            holder.bind(list[position])
        }

    }

    private val dataKabupaten = mutableListOf(

        Kabupaten(R.drawable.logo_lobar, "5201", "Lombok Barat", 0, 0, 0, 0, 0, 0, 0),
        Kabupaten(R.drawable.logo_lobar, "5202", "Lombok Timur", 0, 0, 0, 0, 0, 0, 0),
       )

    // Every kabupaten, taken once onCreate has added its rows; the search filters dataKabupaten from it.
    private val semuaKabupaten by lazy { dataKabupaten.toList() }

    override fun onQueryTextSubmit(query: String?): Boolean {
        // Submitting runs the same filter as typing, so pressing search never changes the result.
        return onQueryTextChange(query)
    }

    // An empty query lists every kabupaten again.
    override fun onQueryTextChange(newText: String?): Boolean {
        val semua = semuaKabupaten // read before the first clear, so it holds every row
        dataKabupaten.clear()
        // The match is a case-insensitive substring test. "timur" keeps only Lombok Timur,
        // "lombok" keeps both Lombok rows, and a null query becomes an empty string, which matches
        // every name.
        dataKabupaten.addAll(semua.filter { it.nama_kabupaten.contains(newText.orEmpty(), ignoreCase = true) })
        // notifyDataSetChanged rebinds every visible row, because the refill can change any
        // position.
        findViewById<RecyclerView>(R.id.rv).adapter?.notifyDataSetChanged()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kabupaten)
        val toolbar = findViewById<Toolbar>(R.id.toolbar3)
        setSupportActionBar(toolbar)
        // Placeholder
        dataKabupaten.add(Kabupaten(R.drawable.logo_lobar, "5203", "Tes", 0, 0, 0, 0, 0, 0, 0))

        val rv = findViewById<RecyclerView>(R.id.rv)

        rv.layoutManager = LinearLayoutManager(this)
        // Passing dataKabupaten itself, not a copy, is what lets the search refill reach the
        // adapter.
        rv.adapter = KabupatenAdapter(dataKabupaten)


    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        menuInflater.inflate(R.menu.main, menu)
        // Associate searchable configuration with the SearchView
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val searchMenuItem = menu.findItem(R.id.action_search)
        // This cast requires the action_search item's action view to be the appcompat SearchView
        // imported here.
        val searchView = searchMenuItem.actionView as SearchView

        searchView.setSearchableInfo(
            searchManager
                .getSearchableInfo(componentName)
        )
        // With this listener set, each keystroke reaches onQueryTextChange.
        searchView.setOnQueryTextListener(this)
        return true

    }
}
