/*
 * Asks for an area code on first run, downloads the kecamatan and desa lists under it into the
 * local database, and then hands off to ActivityDesa. On later runs it skips the download and goes
 * straight there, using the code kept in the "RE100" shared preferences. onCreate asks for any
 * missing permissions first. GPSTracker is built at once when all permissions are already held, or
 * else once the permission answer arrives. The two downloads run at the same time, but only the
 * desa request moves the flow on: it saves the code, closes the dialog and starts the next screen,
 * while the kecamatan request only writes rows.
 */
package id.co.talvolio.re100

import android.Manifest
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONArrayRequestListener
import com.mukesh.OnOtpCompletionListener
import com.mukesh.OtpView

import id.co.talvolio.re100.helper.GPSTracker
import id.co.talvolio.re100.helper.database

import org.jetbrains.anko.db.insert
import org.json.JSONArray
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Stays null until setupPermission finds every listed permission already granted, or until the
     * permission request gets its answer.
     */
    var gpsTracker: GPSTracker? = null

    /**
     * Marks the permission request so that onRequestPermissionsResult can tell its answer apart
     * from other requests.
     */
    val REQUEST_PERMISSION_CODE = 1000
    /**
     * Log tag used when each downloaded row is printed.
     */
    val TAG = "MAIN"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // One private preferences file holds both the saved area code and the optional server
        // address that the listener reads.
        val sp = getSharedPreferences("RE100", Context.MODE_PRIVATE)

        setupPermission()

        // The code is stored only after a desa request has answered, so its presence means setup
        // is done. No layout is set in this branch because the activity finishes at once.
        if (sp.contains("kode_kec")) {
            val kodekec = sp.getString("kode_kec", null)
            startActivityDesa(kodekec)
        } else {
            setContentView(R.layout.activity_main)
            // Runs when the OTP view is filled in. The substring calls need at least six
            // characters. Any characters past the sixth are left out of the dotted code but kept
            // in the raw code that is saved and passed on.
            findViewById<OtpView>(R.id.kodekec).setOtpCompletionListener(object : OnOtpCompletionListener {
                override fun onOtpCompleted(otp: String) {
                    val kode_prov = otp.substring(0, 2)
                    val kode_kab = otp.substring(2, 4)
                    val kode_kec = otp.substring(4, 6)

                    // For example, "123456" splits into "12", "34" and "56" and becomes
                    // "12.34.56". The kecamatan request uses only the first two parts, "12.34", as
                    // its parent.
                    val kode = "$kode_prov.$kode_kab.$kode_kec"

                    // The wilayah server's address is a setting in the same preferences.
                    val wilayah = sp.getString("url_wilayah", "https://sig-dev.bps.go.id/restBridgingDagri")

                    // data kecamatan dari server
                    val url_kec =
                            "$wilayah/getwilayah/level/kecamatan/parent/$kode_prov.$kode_kab"

                    // data desa dari server
                    val url =
                            "$wilayah/getwilayah/level/desa/parent/$kode"

                    // The dialog cannot be cancelled by the user. It is dismissed when the desa
                    // request answers or fails.
                    val dialog = ProgressDialog(this@MainActivity)
                    dialog.setMessage("Please wait...")
                    dialog.setCanceledOnTouchOutside(false)
                    dialog.setCancelable(false)
                    dialog.show()

                    // Nothing waits for this request, so its rows may be written before or after
                    // the next screen opens. A failure here leaves the kecamatan table unchanged
                    // and shows nothing to the user.
                    AndroidNetworking.get(url_kec)
                            .build()
                            .getAsJSONArray(object : JSONArrayRequestListener {
                                override fun onResponse(response: JSONArray?) {
                                    if (response != null) {
                                        response.let {
                                            for (i in 0 until it.length()) {
                                                val row: JSONObject = it.getJSONObject(i)
                                                Log.d(TAG, row.toString())
                                                // Each row opens its own database.use block, so
                                                // every insert is a separate call. A row missing any
                                                // of the four keys makes getString throw inside
                                                // onResponse, which stops the loop partway.
                                                database.use {
                                                    insert("kecamatan",
                                                            "kode_bps" to row.getString("kode_bps"),
                                                            "nama_bps" to row.getString("nama_bps"),
                                                            "kode_dagri" to row.getString("kode_dagri"),
                                                            "nama_dagri" to row.getString("nama_dagri")
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }

                                override fun onError(anError: ANError?) {

                                }
                            })

                    // This is the request whose answer or failure closes the waiting dialog and
                    // decides whether setup is recorded.
                    AndroidNetworking.get(url)
                            .build()
                            .getAsJSONArray(object : JSONArrayRequestListener {
                                override fun onResponse(response: JSONArray?) {
                                    if (response != null) {
                                        response.let {
                                            for (i in 0 until it.length()) {
                                                val row: JSONObject = it.getJSONObject(i)
                                                // Every downloaded desa row is logged in full under
                                                // the MAIN tag before it is inserted.
                                                Log.d(TAG, row.toString())
                                                database.use {
                                                    // Desa rows link to their kecamatan through the
                                                    // dotted code, not the raw one. They start with "-"
                                                    // for the three photo fields and zero for the
                                                    // counts, the four status flags, the coordinates,
                                                    // the accuracy and the state.
                                                    insert("desa",
                                                            "kode_bps" to row.getString("kode_bps"),
                                                            "nama_bps" to row.getString("nama_bps"),
                                                            "kode_dagri" to row.getString("kode_dagri"),
                                                            "nama_dagri" to row.getString("nama_dagri"),
                                                            "kodekec" to kode,
                                                            "foto1" to "-",
                                                            "foto2" to "-",
                                                            "foto3" to "-",
                                                            "total_dusun" to 0,
                                                            "total_kk" to 0,
                                                            "stat_pln" to 0,
                                                            "stat_nonpln" to 0,
                                                            "stat_menyalur" to 0,
                                                            "stat_nolistrik" to 0,
                                                            "lat" to 0.0,
                                                            "lon" to 0.0,
                                                            "akurasi" to 0.0,
                                                            "state" to 0
                                                    )
                                                }
                                            }
                                        }
                                    }
                                    // Runs even when the response is null, so the next screen can
                                    // open with no desa rows inserted. The code is saved only here, so
                                    // the next launch skips setup only after the desa request has answered.
                                    sp.edit().putString("kode_kec", otp).apply()
                                    dialog.dismiss()
                                    startActivityDesa(otp)
                                }

                                // On failure the code is not saved, so the next launch shows this
                                // entry screen again. The error object's text is shown as-is in an
                                // alert.
                                override fun onError(anError: ANError?) {
                                    dialog.dismiss()
                                    AlertDialog.Builder(this@MainActivity)
                                            .setTitle("Download Gagal")
                                            .setMessage("$anError")
                                            .setPositiveButton("OK") { d, _ -> d.dismiss() }
                                            .show()
                                }
                            })

                }
            })


        }
    }

    /**
     * Both callers pass the code in its raw undotted form, either straight from the OTP or as read
     * back from preferences. finish() removes this activity, so going back from ActivityDesa does
     * not return to the entry screen.
     */
    internal fun startActivityDesa(kodeKecamatan: String?) {
        Log.d("startActivityDesa", "starting...")
        val intent = Intent(this, ActivityDesa::class.java)
        intent.putExtra("kode_kec", kodeKecamatan)
        startActivity(intent)
        finish()
    }

    /**
     * Collects only the permissions not yet granted and asks for them all in one request. Building
     * GPSTracker is put off to onRequestPermissionsResult whenever anything is missing.
     */
    private fun setupPermission() {
        val permission = arrayListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            permission.add(Manifest.permission.READ_PHONE_STATE)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            permission.add(Manifest.permission.CAMERA)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permission.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            permission.add(Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permission.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            permission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        // If even one permission is missing, only the missing ones are requested. For example, if
        // only CAMERA is missing, the array has one element.
        if (permission.size > 0) {
            ActivityCompat.requestPermissions(this, permission.toTypedArray(), REQUEST_PERMISSION_CODE)

        } else {
            gpsTracker = GPSTracker(this)
        }

    }


    /**
     * Builds GPSTracker for this request code whatever grantResults holds, so the tracker exists
     * after the user answers even if some permissions were refused. Other request codes are
     * ignored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_PERMISSION_CODE -> gpsTracker = GPSTracker(this)
        }
    }
}
