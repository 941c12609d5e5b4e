/*
 * Gson maps one JSON object into three nullable strings, so every value here stays unparsed text.
 */
package org.teldenex.e_prirocnik.pojos

import com.google.gson.annotations.SerializedName

data class Izbruh (
  @SerializedName("zemljepisna_sirina") val zemljepisnaSirina : String? = null,
  @SerializedName("zemljepisna_dolzina") val zemljepisnaDolzina : String? = null,
  @SerializedName("datum_izbruha") val datumIzbruha : String? = null

)
