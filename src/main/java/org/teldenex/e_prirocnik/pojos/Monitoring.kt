/*
 * Holds one monitoring record that Gson fills from the JSON keys named in each @SerializedName.
 * Every field is mutable and defaults to null, except the two image-path lists, which start empty.
 */
package org.teldenex.e_prirocnik.pojos

import com.google.gson.annotations.SerializedName

data class Monitoring(

    @SerializedName("idmonitoring")
    var idmonitoring: Int? = null,

    @SerializedName("opis")
    var opis: String? = null,

    @SerializedName("name")
    var organisemName: String? = null,

    @SerializedName("stevilcna_enota_min")
    var stevilcnaEnotaMin: String? = null,

    @SerializedName("stevilcna_enota_max")
    var stevilcnaEnotaMax: String? = null,

    @SerializedName("besedna_enota")
    var besednaEnota: String? = null,

    @SerializedName("opombe")
    var opombe: String? = null,

    @SerializedName("zacetek_monitoringa")
    var zacetekMonitoringa: String? = null,

    @SerializedName("konec_monitoringa")
    var konecMonitoringa: String? = null,

    @SerializedName("potiSlik")
    var potiSlik: ArrayList<String> = ArrayList(),

    @SerializedName("potiPomanjsanihSlik")
    var potiPomanjsanihSlik: ArrayList<String> = ArrayList(),

    @SerializedName("potPomanjsanjeSlike")
    var potPomanjsanjeSlike: String? = null
)
