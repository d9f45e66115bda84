/*
 * Shows a scrollable list of kecamatan records in a RecyclerView, each with a name and several
 * counts. onCreate sets the layout, appends one more record to the in-memory list, and hands that
 * list to KecamatanAdapter. For each row the adapter creates a KecamatanViewHolder and calls bind
 * with the record at that position. Each holder looks up its TextViews once when it is created, so
 * binding only sets their text.
 */
package id.co.talvolio.re100

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class KecamatanActivity : AppCompatActivity() {

    /**
     * Counts default to 0, so a record built from just a code and name shows "0" in every count. A
     * count passed as null shows as the text "null", because toString on a null Int? returns that.
     */
    data class Kecamatan(
        val kode: String,
        val nama: String,
        val total_desa: Int? = 0,
        val total_dusun: Int? = 0,
        val total_kk: Int? = 0,
        val stat_pln: Int? = 0,
        val stat_nonpln: Int? = 0,
        val stat_menyalur: Int? = 0,
        val stat_nolistrik: Int? = 0
    )

    class KecamatanViewHolder(inflater: LayoutInflater, parent: ViewGroup)
        : RecyclerView.ViewHolder(inflater.inflate(R.layout.kecamatan_item, parent, false)) {
        /**
         * Each view stays null if the row layout has no view with that id, and bind then skips it.
         */
        private var nama: TextView? = null
        private var total_desa: TextView? = null
        private var total_dusun: TextView? = null
        private var total_kk: TextView? = null
        private var stat_pln: TextView? = null
        private var stat_nonpln: TextView? = null
        private var stat_menyalur: TextView? = null
        private var stat_nolistrik: TextView? = null

        /**
         * Lookups run once per holder rather than on every bind, because RecyclerView reuses
         * holders for different positions.
         */
        init {
            nama = itemView.findViewById(R.id.nama)
            total_desa = itemView.findViewById(R.id.total_desa)
            total_dusun = itemView.findViewById(R.id.total_dusun)
            total_kk = itemView.findViewById(R.id.total_kk)
            stat_pln = itemView.findViewById(R.id.stat_pln)
            stat_nonpln = itemView.findViewById(R.id.stat_nonpln)
            stat_menyalur = itemView.findViewById(R.id.stat_menyalur)
            stat_nolistrik = itemView.findViewById(R.id.stat_nolistrik)
        }

        fun bind(data: Kecamatan) {
            nama?.let { it.text = data.nama }
            total_desa?.let { it.text = data.total_desa.toString() }
            total_dusun?.let { it.text = data.total_dusun.toString() }
            total_kk?.let { it.text = data.total_kk.toString() }
            stat_pln?.let { it.text = data.stat_pln.toString() }
            stat_nonpln?.let { it.text = data.stat_nonpln.toString() }
            stat_menyalur?.let { it.text = data.stat_menyalur.toString() }
            stat_nolistrik?.let { it.text = data.stat_nolistrik.toString() }

        }
    }

    class KecamatanAdapter(private val list: List<Kecamatan>)
        : RecyclerView.Adapter<KecamatanViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KecamatanViewHolder {
            // Using the parent's context makes the row pick up the same theme as the list.
            val inflater = LayoutInflater.from(parent.context)
            return KecamatanViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: KecamatanViewHolder, position: Int) {
            val data = list[position]
            holder.bind(data)
        }

        /**
         * Reads the size of the same list object passed in, so items added to it later are counted
         * here, though RecyclerView only redraws after a notify call.
         */
        override fun getItemCount(): Int = list.size
    }

    /**
     * Both seeded records keep their default counts of 0.
     */
    private val listKecamatan = mutableListOf<Kecamatan>(
        Kecamatan("520101", "Gunungsari"),
        Kecamatan("520102", "Lingsar"),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kecamatan)

        // getStringExtra returns null when the starting Intent carries no "kab" extra.
        val kodeKabupaten = intent.getStringExtra("kab")

        // Added before the adapter is created, so three rows appear on first draw. Nothing here
        // checks codes for duplicates.
        listKecamatan.add(Kecamatan("520101", "Tes"))

        val rv = findViewById<RecyclerView>(R.id.rv)
        // Without a layout manager, RecyclerView lays out no rows.
        rv.layoutManager = LinearLayoutManager(this)
        rv.adapter = KecamatanAdapter(listKecamatan)
    }
}
