/*
 * Shows one desa, chosen by the "kode_dagri" extra, with its dusun records, totals and three
 * photos from the local database, and uploads them to the tagging server. onResume reads the
 * counts and photo paths, then filterDusun refills listDusun, the same list object DusunAdapter
 * holds, and notifies the RecyclerView. A photo tap stores its target path in mCurrentPhotoPath
 * before the camera starts, and onActivityResult reads it back to write the path and the current
 * GPS fix into the desa row. Upload is a chain: a multipart post of the desa row and its photo
 * files, then, only on success, kirimDataDusun posts listDusun as JSON, and the progress dialog is
 * closed at whichever step ends the chain.
 */
package id.co.talvolio.re100

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.common.ANRequest
import com.androidnetworking.common.Priority
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.gson.Gson
import id.co.talvolio.re100.helper.GPSTracker
import id.co.talvolio.re100.helper.Util
import id.co.talvolio.re100.helper.database
import id.co.talvolio.re100.model.Desa
import id.co.talvolio.re100.model.Dusun
import org.jetbrains.anko.db.select
import org.jetbrains.anko.db.update
import org.json.JSONObject
import java.io.File

class ActivityEntry : AppCompatActivity() {

    /**
     * Request code given to requestPermissions and matched in onRequestPermissionsResult.
     */
    val REQUEST_PERMISSION_CODE = 1001
    /**
     * Request codes FOTO1 to FOTO3 tell onActivityResult which photo slot and which column a
     * camera result belongs to.
     */
    val FOTO1 = 201
    val FOTO2 = 202
    val FOTO3 = 203
    val TAKE_PHOTO_REQUEST = 1002
    /**
     * Set only by the upload action when the desa row is found; otherwise it keeps its earlier
     * value, which starts as null.
     */
    var desa: Desa? = null
    /**
     * Created only once no permission is missing or a permission result arrives; until then the
     * location reads below go through safe calls and give null.
     */
    var gpsTracker: GPSTracker? = null
    /**
     * Written by a photo click listener just before the camera starts and read in
     * onActivityResult, so it holds only the path of the latest photo request.
     */
    lateinit var mCurrentPhotoPath: String
    /**
     * Shared by both upload steps; it is shown before the first request and dismissed by whichever
     * callback ends the chain.
     */
    var progressDialog: ProgressDialog? = null
    // The tagging server's address, a setting in the app's preferences.
    val urlTagging get() = getSharedPreferences("RE100", MODE_PRIVATE).getString("url_tagging", "http://203.0.113.10:8083")

    /**
     * Row holder for one dusun, inflated from dusun_item; views are looked up once here and kept
     * nullable, so any id missing from the layout is skipped by the safe calls in bind.
     */
    class DusunViewHolder(inflater: LayoutInflater, parent: ViewGroup): RecyclerView.ViewHolder(inflater.inflate(R.layout.dusun_item, parent, false)) {
        private val grip: View?
        private val container: RelativeLayout?
        private val nama: TextView?
        private val total_kk: TextView?
        private val stat_pln: TextView?
        private val stat_nonpln: TextView?
        private val stat_menyalur: TextView?
        private val stat_nolistrik: TextView?

        init {
            grip = itemView.findViewById(R.id.grip)
            container = itemView.findViewById(R.id.container)
            nama = itemView.findViewById(R.id.nama)
            total_kk = itemView.findViewById(R.id.total_kk)
            stat_pln = itemView.findViewById(R.id.stat_pln)
            stat_nonpln = itemView.findViewById(R.id.stat_nonpln)
            stat_menyalur = itemView.findViewById(R.id.stat_menyalur)
            stat_nolistrik = itemView.findViewById(R.id.stat_nolistrik)
        }

        // Fills the name, the total as "Total: N KK" and the four status counts. A tap opens
        // ActivityTambahDusun with this record's id and kode_desa, so that screen edits the
        // existing dusun rather than adding one.
        fun bind(data: Dusun) {
            nama?.setText(data.nama)
            total_kk?.setText("Total: ${data.total_kk} KK")
            // A new colour is drawn on every bind, so a recycled row can change colour while
            // scrolling.
            grip?.setBackgroundColor(getRandomMaterialColor("500"))
            container?.setOnClickListener {
                val intent = Intent(itemView.context, ActivityTambahDusun::class.java)
                intent.putExtra("id", data.id)
                intent.putExtra("kodedesa", data.kode_desa)
                itemView.context.startActivity(intent)
            }
            stat_pln?.setText("${data.stat_pln}")
            stat_nonpln?.setText("${data.stat_nonpln}")
            stat_menyalur?.setText("${data.stat_menyalur}")
            stat_nolistrik?.setText("${data.stat_nolistrik}")
        }

        // Looks up an array resource named "mdcolor_" plus typeColor, for example "500" gives
        // mdcolor_500. An id of 0 means no such array, and gray is returned.
        fun getRandomMaterialColor(typeColor: String): Int {
            var returnColor = Color.GRAY
            val arrayId = itemView.getResources().getIdentifier("mdcolor_$typeColor", "array", itemView.context.packageName)
            if (arrayId != 0) {
                val colors = itemView.getResources().obtainTypedArray(arrayId)
                // Math.random is in [0, 1), so the index runs from 0 to length minus 1; with 10
                // colours and 0.57 the index is 5.
                val index = (Math.random() * colors.length()).toInt()
                returnColor = colors.getColor(index, Color.GRAY)
                // A TypedArray has to be recycled once its values are read.
                colors.recycle()
            }
            return returnColor
        }
    }

    /**
     * Keeps the list reference it is given. onCreate passes listDusun itself, so whatever
     * filterDusun puts in that list is what the adapter shows after notifyDataSetChanged.
     */
    class DusunAdapter(private val list: List<Dusun>): RecyclerView.Adapter<DusunViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DusunViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return DusunViewHolder(inflater, parent)
        }

        override fun onBindViewHolder(holder: DusunViewHolder, position: Int) {
            val dusun: Dusun = list.get(position)
            holder.bind(dusun)
        }

        override fun getItemCount(): Int = list.size
    }

    /**
     * Single list shared by the adapter, the search filter and the dusun upload; filterDusun
     * clears it and rebuilds it.
     */
    var listDusun: MutableList<Dusun> = arrayListOf()

    /**
     * Permissions are requested first. The progress dialog cannot be cancelled, so the user cannot
     * dismiss it while an upload is running. The toolbar title comes from the "nama_dagri" extra.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_entry)
        setupPermission()
        progressDialog = ProgressDialog(this)
        progressDialog?.setCancelable(false)
        progressDialog?.setCanceledOnTouchOutside(false)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = intent.getStringExtra("nama_dagri")
        setSupportActionBar(toolbar)
        val rvdusun = findViewById<RecyclerView>(R.id.rvdusun)
        rvdusun.layoutManager = LinearLayoutManager(this)
        rvdusun.adapter = DusunAdapter(listDusun)

        findViewById<ImageView>(R.id.foto1).setOnClickListener {
            // The file name includes the desa's kode_dagri, so each desa gets its own foto1_,
            // foto2_ and foto3_ file.
            var fileName = "foto1_${intent.getStringExtra("kode_dagri")}"
            // The path is built from the same folder and name that takeFoto receives, and it is
            // kept so onActivityResult can find the photo.
            var file = Util.createImageFile(this, "Pictures", fileName)
            mCurrentPhotoPath = file.absolutePath
            startActivityForResult(Util.takeFoto(this, "Pictures", fileName), FOTO1)
        }
        findViewById<ImageView>(R.id.foto2).setOnClickListener {
            var fileName = "foto2_${intent.getStringExtra("kode_dagri")}"
            var file = Util.createImageFile(this, "Pictures", fileName)
            mCurrentPhotoPath = file.absolutePath
            startActivityForResult(Util.takeFoto(this, "Pictures", fileName), FOTO2)
        }
        findViewById<ImageView>(R.id.foto3).setOnClickListener {
            var fileName = "foto3_${intent.getStringExtra("kode_dagri")}"
            var file = Util.createImageFile(this, "Pictures", fileName)
            mCurrentPhotoPath = file.absolutePath
            startActivityForResult(Util.takeFoto(this, "Pictures", fileName), FOTO3)
        }

        // Every change to the text runs a new database query. Null or empty text lists every dusun
        // of the desa.
        val searchview = findViewById<SearchView>(R.id.action_search)
        searchview.queryHint = "Ketik nama dusun"
        searchview.setOnQueryTextListener(object: SearchView.OnQueryTextListener {
            // Returning false leaves a submit to the SearchView's default handling; filtering
            // already happens as the user types.
            override fun onQueryTextSubmit(query: String?): Boolean {
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                if (newText.isNullOrEmpty()) {
                    filterDusun("")
                } else {
                    filterDusun(newText)
                }
                return true
            }
        })

        // Calling onResume here loads the totals, photos and list during creation; the system
        // calls onResume again once the activity starts.
        onResume()
    }

    /**
     * Reloads from the database each time the screen returns, so changes made in
     * ActivityTambahDusun or by a photo result show up.
     */
    override fun onResume() {
        Log.d("Location", "${gpsTracker?.latitude}, ${gpsTracker?.longitude}")
        database.use {
            val kodedesa = intent.getStringExtra("kode_dagri")
            // The number of rows in the cursor is the number of dusun for this desa.
            this.select("dusun").whereArgs("kodedesa = {kodedesa}", "kodedesa" to kodedesa).exec {
                findViewById<TextView>(R.id.total_dusun).text = this.count.toString()
            }
            // Starts at 0, so 0 is shown when the sum query returns no row.
            var totalKk = 0
            this.select("dusun", "sum(total_kk)").whereArgs("kodedesa = {kodedesa}", "kodedesa" to kodedesa).exec {
                if (this.moveToFirst()) {
                    totalKk = this.getInt(0)
                }
                findViewById<TextView>(R.id.total_kk).text = totalKk.toString()
            }
            // The columns are selected in the order foto1, foto2, foto3, so indexes 0 to 2 map to
            // the three image views. Nothing changes if the desa row is missing.
            this.select("desa", "foto1", "foto2", "foto3")
                .whereArgs("kode_dagri={kode}", "kode" to kodedesa)
                .exec {
                    if (this.moveToFirst()) {
                        Util.getThumb(findViewById(R.id.foto1), this.getString(0))
                        Util.getThumb(findViewById(R.id.foto2), this.getString(1))
                        Util.getThumb(findViewById(R.id.foto3), this.getString(2))
                    }
                }
        }
        // Reloads the whole list, even if text is still left in the search view.
        filterDusun("")
        super.onResume()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.entri, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.tambah -> {
                // The local val named intent below hides the activity's intent, so the desa name
                // is read through getIntent().
                var kodedesa = intent.getStringExtra("kode_dagri")
                var intent = Intent(this, ActivityTambahDusun::class.java)
                intent.putExtra("kodedesa", kodedesa)
                intent.putExtra("nama_desa", getIntent().getStringExtra("nama_dagri"))
                startActivity(intent)
            }
            R.id.upload_desa -> {
                progressDialog?.setMessage("Uploading data...")
                progressDialog?.show()
                // Upload the village record with its photos first, then the hamlet list
                database.use {
                    // The desa row is read before the request is built, because the multipart
                    // parameters and file paths come from it.
                    this.select("desa")
                        .whereArgs("kode_dagri={kode}", "kode" to intent.getStringExtra("kode_dagri"))
                        .exec {
                            if (this.moveToFirst()) {
                                // Columns are read by name, so their order in the table does not
                                // matter.
                                var kode_bps = getString(getColumnIndex("kode_bps"))
                                var nama_bps = getString(getColumnIndex("nama_bps"))
                                var kode_dagri = getString(getColumnIndex("kode_dagri"))
                                var nama_dagri = getString(getColumnIndex("nama_dagri"))
                                var foto1 = getString(getColumnIndex("foto1"))
                                var foto2 = getString(getColumnIndex("foto2"))
                                var foto3 = getString(getColumnIndex("foto3"))
                                var kodekec = getString(getColumnIndex("kodekec"))
                                var lat = getDouble(getColumnIndex("lat"))
                                var lon = getDouble(getColumnIndex("lon"))
                                var akurasi = getDouble(getColumnIndex("akurasi"))
                                var state = getInt(getColumnIndex("state"))
                                desa = Desa(
                                    kode_bps = kode_bps,
                                    nama_bps = nama_bps,
                                    kode_dagri = kode_dagri,
                                    nama_dagri = nama_dagri,
                                    foto1 = foto1,
                                    foto2 = foto2,
                                    foto3 = foto3,
                                    kodekec = kodekec,
                                    lat = lat,
                                    lon = lon,
                                    akurasi = akurasi,
                                    state = state
                                )
                            }
                        }
                }
                // The endpoint is built from urlTagging, and the device IMEI is sent as a header
                // on both upload requests.
                var multiPartBuilder = ANRequest.MultiPartBuilder("$urlTagging/tagging/re100")
                multiPartBuilder.addHeaders("imei", Util.getIMEI(this))
                // The desa object supplies the multipart parameters.
                multiPartBuilder.addMultipartParameter(desa)
                // A photo is attached only when its path is not empty and not "-". If desa is
                // null, the ?: true makes the test false; for "-", equals gives true, the negation
                // gives false, and the file is skipped.
                if (!desa?.foto1.isNullOrEmpty() && !(desa?.foto1?.equals("-") ?: true)) {
                    multiPartBuilder.addMultipartFile("foto1", File(desa?.foto1))
                }
                if (!desa?.foto2.isNullOrEmpty() && !(desa?.foto2?.equals("-") ?: true)) {
                    multiPartBuilder.addMultipartFile("foto2", File(desa?.foto2))
                }
                if (!desa?.foto3.isNullOrEmpty() && !(desa?.foto3?.equals("-") ?: true)) {
                    multiPartBuilder.addMultipartFile("foto3", File(desa?.foto3))
                }
                multiPartBuilder.setPriority(Priority.HIGH)
                // On success the dialog stays open because kirimDataDusun continues the chain and
                // closes it.
                multiPartBuilder.build().getAsJSONObject(object: JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        Log.d("UPLOAD_DUSUN", response.toString())
                        kirimDataDusun()
                    }

                    // An error ends the chain here, so no dusun data is sent.
                    override fun onError(anError: ANError?) {
                        Log.d("UPLOAD_DUSUN", "ERROR: $anError")
                        progressDialog?.dismiss()
                        AlertDialog.Builder(this@ActivityEntry)
                            .setTitle("Upload Gagal")
                            .setMessage("$anError")
                            .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                            .show()
                    }
                })
            }
        }
        // Every item, handled or not, returns the superclass result.
        return super.onOptionsItemSelected(item)
    }

    private fun kirimDataDusun() {
        // A search narrows listDusun, so it is cleared first and every dusun of the desa is sent.
        findViewById<SearchView>(R.id.action_search).setQuery("", false)
        // Gson turns the list into a JSON array of Dusun objects; an empty list is sent as [].
        val json = Gson().toJson(listDusun)
        Log.d("UPLOAD_DUSUN", json)
        AndroidNetworking.post("$urlTagging/tagging/re100/dusun")
            .addHeaders("imei", Util.getIMEI(this))
            .addApplicationJsonBody(json)
            .build()
            .getAsJSONObject(object: JSONObjectRequestListener {
                // The last step of a successful upload closes the dialog and shows the server's
                // "message" field.
                override fun onResponse(response: JSONObject?) {
                    Log.d("UPLOAD_DUSUN", response.toString())
                    progressDialog?.dismiss()
                    AlertDialog.Builder(this@ActivityEntry)
                        .setTitle("Upload Berhasil")
                        .setMessage(response?.getString("message"))
                        .setPositiveButton("Mantab") { dialog, i -> dialog.dismiss() }
                        .show()
                }

                // The desa may already be stored on the server at this point; only the dusun post
                // failed.
                override fun onError(anError: ANError?) {
                    Log.d("UPLOAD_DUSUN", "ERROR: $anError")
                    progressDialog?.dismiss()
                    AlertDialog.Builder(this@ActivityEntry)
                        .setTitle("Upload Dusun Gagal")
                        .setMessage(anError?.toString())
                        .setPositiveButton("OK") { dialog, _ -> dialog.dismiss() }
                        .show()
                }
            })
    }

    /**
     * Both branches fill listDusun the same way; they differ only in the where clause, and both
     * order by nama.
     */
    fun filterDusun(query: String) {
        // The list is cleared before querying, so results are never added twice and an empty
        // result shows an empty list.
        listDusun.clear()
        database.use {
            val kodedesa = intent.getStringExtra("kode_dagri")
            if (query.isNullOrEmpty()) {
                this.select("dusun").whereArgs("kodedesa = {kodedesa}", "kodedesa" to kodedesa).orderBy("nama").exec {
                    while (this.moveToNext()) {
                        // Logs the first two columns, using the first as the tag.
                        Log.d(this.getString(0), this.getString(1))
                        var id = this.getInt(this.getColumnIndex("id"))
                        var nama = this.getString(this.getColumnIndex("nama"))
                        var total_kk = this.getInt(this.getColumnIndex("total_kk"))
                        var stat_pln = this.getInt(this.getColumnIndex("stat_pln"))
                        var stat_nonpln = this.getInt(this.getColumnIndex("stat_nonpln"))
                        var stat_menyalur = this.getInt(this.getColumnIndex("stat_menyalur"))
                        var stat_nolistrik = this.getInt(this.getColumnIndex("stat_nolistrik"))
                        listDusun.add(Dusun(
                            id = id,
                            kode_desa = kodedesa,
                            nama = nama,
                            total_kk = total_kk,
                            stat_pln = stat_pln,
                            stat_nonpln = stat_nonpln,
                            stat_menyalur = stat_menyalur,
                            stat_nolistrik = stat_nolistrik
                        ))
                    }
                    // The notify runs inside exec, after the loop, so the adapter sees the whole
                    // refilled list at once.
                    findViewById<RecyclerView>(R.id.rvdusun).adapter?.notifyDataSetChanged()
                }
            } else {
                // The text is wrapped in %, so "suka" becomes "%suka%" and matches any nama
                // containing it. It is passed through whereArgs.
                this.select("dusun").whereArgs("kodedesa = {kodedesa} and nama like {nama}", "kodedesa" to kodedesa, "nama" to "%$query%")
                    .orderBy("nama").exec {
                        while (this.moveToNext()) {
                            var id = this.getInt(this.getColumnIndex("id"))
                            var nama = this.getString(this.getColumnIndex("nama"))
                            var total_kk = this.getInt(this.getColumnIndex("total_kk"))
                            var stat_pln = this.getInt(this.getColumnIndex("stat_pln"))
                            var stat_nonpln = this.getInt(this.getColumnIndex("stat_nonpln"))
                            var stat_menyalur = this.getInt(this.getColumnIndex("stat_menyalur"))
                            var stat_nolistrik = this.getInt(this.getColumnIndex("stat_nolistrik"))
                            listDusun.add(Dusun(
                                id = id,
                                kode_desa = kodedesa,
                                nama = nama,
                                total_kk = total_kk,
                                stat_pln = stat_pln,
                                stat_nonpln = stat_nonpln,
                                stat_menyalur = stat_menyalur,
                                stat_nolistrik = stat_nolistrik
                            ))
                        }
                        // Same refresh as the unfiltered branch, now showing only the matching
                        // dusun.
                        findViewById<RecyclerView>(R.id.rvdusun).adapter?.notifyDataSetChanged()
                    }
            }
        }
    }

    /**
     * Collects only the permissions not yet granted. When all are granted, the GPS tracker starts
     * at once; otherwise it waits for onRequestPermissionsResult.
     */
    private fun setupPermission() {
        val permission = ArrayList<String>()
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            permission.add(android.Manifest.permission.READ_PHONE_STATE)
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permission.add(android.Manifest.permission.CAMERA)
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permission.add(android.Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permission.add(android.Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permission.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permission.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // One request covers all missing permissions, so the user sees a single prompt sequence.
        if (permission.size > 0) {
            ActivityCompat.requestPermissions(this, permission.toTypedArray(), REQUEST_PERMISSION_CODE)
        } else {
            gpsTracker = GPSTracker(this)
        }
    }

    /**
     * The tracker is created for any result with this request code, whatever the grant results
     * are.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == REQUEST_PERMISSION_CODE) {
            gpsTracker = GPSTracker(this)
        }
    }

    /**
     * Only RESULT_OK is handled. A cancelled capture leaves the stored path and the thumbnail
     * unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == android.app.Activity.RESULT_OK) {
            if (requestCode == FOTO1) {
                // The thumbnail is shown from mCurrentPhotoPath. The row update stores that path
                // together with the current GPS latitude, longitude and accuracy, so lat, lon and
                // akurasi always hold the fix taken with the latest photo. If gpsTracker is still
                // null, null is written for all three.
                Util.getThumb(findViewById(R.id.foto1), mCurrentPhotoPath)
                database.use {
                    this.update(
                        "desa",
                        "foto1" to mCurrentPhotoPath,
                        "lat" to gpsTracker?.getLatitude(),
                        "lon" to gpsTracker?.getLongitude(),
                        "akurasi" to gpsTracker?.getAccuracy()
                    ).whereArgs("kode_dagri = {kode}", "kode" to intent.getStringExtra("kode_dagri"))
                        .exec()
                }
            } else if (requestCode == FOTO2) {
                // Same as the first slot, writing foto2 and refreshing the fix.
                Util.getThumb(findViewById(R.id.foto2), mCurrentPhotoPath)
                database.use {
                    this.update(
                        "desa",
                        "foto2" to mCurrentPhotoPath,
                        "lat" to gpsTracker?.getLatitude(),
                        "lon" to gpsTracker?.getLongitude(),
                        "akurasi" to gpsTracker?.getAccuracy()
                    ).whereArgs("kode_dagri = {kode}", "kode" to intent.getStringExtra("kode_dagri"))
                        .exec()
                }
            } else if (requestCode == FOTO3) {
                // Same again for foto3; any of the three photos overwrites the shared location
                // columns.
                Util.getThumb(findViewById(R.id.foto3), mCurrentPhotoPath)
                database.use {
                    this.update(
                        "desa",
                        "foto3" to mCurrentPhotoPath,
                        "lat" to gpsTracker?.getLatitude(),
                        "lon" to gpsTracker?.getLongitude(),
                        "akurasi" to gpsTracker?.getAccuracy()
                    ).whereArgs("kode_dagri = {kode}", "kode" to intent.getStringExtra("kode_dagri"))
                        .exec()
                }
            }
        }
        // Runs after the update so the superclass still receives every result, including non-OK
        // ones.
        super.onActivityResult(requestCode, resultCode, data)
    }
}
