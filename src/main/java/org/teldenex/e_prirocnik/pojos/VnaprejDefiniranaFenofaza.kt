/*
 * Maps one JSON object to properties through Gson, each bound to the key in its annotation.
 */
package org.teldenex.e_prirocnik.pojos

import com.google.gson.annotations.SerializedName

/**
 * All six properties default to null, so absent keys stay null.
 */
data class VnaprejDefiniranaFenofaza(
    @SerializedName("iddefinirane_fenofaze")
    var idDefiniraneFenofaze: Int? = null,
    @SerializedName("fleckinger_ime")
    var fleckingerIme: String? = null,
    @SerializedName("fleckinger_oznaka")
    var fleckingerOznaka : String? = null,
    @SerializedName("bbch_socvetje")
    var bbchSocvetje: String? = null,
    @SerializedName("bbch_list")
    var bbchList: String? = null,
    @SerializedName("opis")
    var opis: String? = null
)
