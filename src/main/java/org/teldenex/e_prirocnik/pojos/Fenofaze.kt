/*
 * Gson maps one JSON object into this record, with start and end kept as unparsed strings beside
 * separate LocalDate fields that carry no @SerializedName.
 */
package org.teldenex.e_prirocnik.pojos

import com.google.gson.annotations.SerializedName
import java.time.LocalDate

/**
 * Every parameter has a default, so a JSON key that is absent keeps its default: the three path
 * lists start empty and vnaprejDefinirana starts as a fresh object.
 */
data class Fenofaze (
  @SerializedName("idfenofaza") var idfenofaza: Int? = null,

  @SerializedName("zacetek_fenofaze") var zacetekFenofaze: String? = null,

  @SerializedName("konec_fenofaze") var konecFenofaze: String? = null,

  @SerializedName("definirane_fenofaze_iddefinirane_fenofaze") var definiraneFenofazeIddefiniraneFenofaze: Int? = null,

  @SerializedName("vnaprejDefinirana") var vnaprejDefinirana: VnaprejDefiniranaFenofaza? = VnaprejDefiniranaFenofaza(),

  var phaseLocalDateStart: LocalDate? = null,
  var phaseLocalDateEnd: LocalDate? = null,

  @SerializedName ("potPomanjsanjeSlike") var potPomanjsanjeSlike: String? = null,
  @SerializedName("potiSlik") var potiSlik: ArrayList<String> = ArrayList(),
  @SerializedName("potiPomanjsanihSlik") var potiPomanjsanihSlik: ArrayList<String> = ArrayList()

)
