/*
 * Holds one record as an immutable data class whose equality, hashing and copy all derive from its
 * constructor fields.
 */
package id.co.talvolio.re100.model

/**
 * String fields must be given; numeric fields default to zero when omitted, but an explicit null
 * stays null.
 */
data class Desa(
    val kode_bps           : String,
    val nama_bps           : String,
    val kode_dagri         : String,
    val nama_dagri         : String,
    val foto1              : String,
    val foto2              : String,
    val foto3              : String,
    val kodekec            : String,
    val total_dusun        : Int?=0,
    val total_kk           : Int?=0,
    val stat_pln           : Int?=0,
    val stat_nonpln        : Int?=0,
    val stat_menyalur      : Int?=0,
    val stat_nolistrik     : Int?=0,
    val lat                : Double?=0.0,
    val lon                : Double?=0.0,
    val akurasi            : Double?=0.0,
    val state              : Int?=0
)
