/*
 * Holds one record read by Gson, with each property bound to its JSON key through @SerializedName,
 * so Kotlin names can change but annotation strings must match the source.
 */
package org.teldenex.e_prirocnik.pojos

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor and keys
 * missing from the JSON leave scalars null and the three lists empty; equals compares all thirteen
 * properties.
 */
data class Koristni (
    @SerializedName("idkoristni_organizmi")
    var idkoristniOrganizmi: Int? = null,
    @SerializedName("slovensko_ime")
    var slovenskoIme: String? = null,
    @SerializedName("latinsko_ime")
    var latinskoIme: String? = null,
    @SerializedName("opis")
    var opis: String? = null,
    @SerializedName("nacin_delovanja")
    var nacinDelovanja: String? = null,
    @SerializedName("nahajalisce")
    var nahajalisce: String? = null,
    @SerializedName("ugodni_pogoji")
    var ugodniPogoji: String? = null,
    @SerializedName("zacetek_ko")
    var zacetekKo: String? = null,
    @SerializedName("konec_ko")
    var konecKo: String? = null,
    //pot slike
    @SerializedName("potPomanjsanjeSlike")
    var potPomanjsanjeSlike: String? = null,
    //poti vseh slik
    @SerializedName("potiSlikKo")
    var potiSlikKo : ArrayList<String> = ArrayList(),
    @SerializedName("potiPomanjsanihSlikKo")
    var potiPomanjsanihSlikKo : ArrayList<String> = ArrayList(),
    @SerializedName("razvojniStadiji")
    var razvojniStadiji: ArrayList<RazvojniStadiji> = ArrayList(),
)
