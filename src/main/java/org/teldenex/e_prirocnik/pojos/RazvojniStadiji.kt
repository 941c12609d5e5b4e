/*
 * Holds one record that Gson fills from JSON, reading each field from the key named in its
 * SerializedName annotation; the text and id fields are nullable and default to null, so keys
 * missing from the JSON leave them null.
 */
package org.teldenex.e_prirocnik.pojos

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor that Gson can
 * use, and the three lists start empty rather than null.
 */
data class RazvojniStadiji(
    @SerializedName("idrazvojnistadiji") var idrazvojnistadiji: Int? = null,
    @SerializedName("cas") var cas: String? = null,
    @SerializedName("opis") var opis: String? = null,
    @SerializedName("besedna_enota") var besednaEnota: String? = null,
    @SerializedName("stevilcna_enota") var stevilcnaEnota: String? = null,
    @SerializedName("zacetek_razvojnega_stadija") var zacetekRazvojnegaStadija: String? = null,
    @SerializedName("konec_razvojnega_stadija") var konecRazvojnegaStadija: String? = null,
    @SerializedName("dodatne_informacije") var dodatneInformacije: String? = null,
    @SerializedName("opis_poskodbe") var opisPoskodbe: String? = null,
    @SerializedName("potPomanjsanjeSlike") var potPomanjsanjeSlike: String? = null,
    @SerializedName("potiSlik") var potiSlik: ArrayList<String> = ArrayList(),
    @SerializedName("potiPomanjsanihSlik") var potiPomanjsanihSlik: ArrayList<String> = ArrayList(),
    @SerializedName("idijFenofaz") var idijFenofaz: ArrayList<Int> = ArrayList()
)
