/*
 * Holds one record in a data class whose fields are all required and non-null, with no defaults.
 */
package id.co.talvolio.re100.model

data class Dusun(
    val id: Int,
    val kode_desa: String,
    val nama: String,
    val total_kk: Int,
    val stat_pln: Int,
    val stat_nonpln: Int,
    val stat_menyalur: Int,
    val stat_nolistrik: Int
)
