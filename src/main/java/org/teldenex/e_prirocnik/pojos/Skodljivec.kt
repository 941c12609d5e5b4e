/*
 * Holds one record that Gson builds from JSON; each @SerializedName binds a property to the key
 * written in it, so property names such as slovenskoIme can differ from keys such as
 * slovensko_ime.
 */
package org.teldenex.e_prirocnik.pojos

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor that Gson can
 * use; keys missing from the JSON then leave scalars null and lists as empty ArrayLists.
 */
data class Skodljivec (
        @SerializedName("idskodljivci")
        var idskodljivci: Int? = null,
        @SerializedName("slovensko_ime")
        var slovenskoIme: String? = null,
        @SerializedName("latinsko_ime")
        var latinskoIme: String? = null,
        @SerializedName("opis_skodljivca")
        var opisSkodljivca: String? = null,
        @SerializedName("opis_poskodbe")
        var opisPoskodbe: String? = null,
        @SerializedName("www_naslov_sorodni_podatki")
        var wwwNaslovSorodniPodatki: String? = null,
        @SerializedName("www_naslov_ffs")
        var wwwNaslovFfs: String? = null,
        @SerializedName("nahajalisce")
        var nahajalisce: String? = null,
        @SerializedName("razvojniStadiji")
        var razvojniStadiji:  ArrayList<RazvojniStadiji> = ArrayList<RazvojniStadiji>(),
        @SerializedName("koristni")
        var koristniOrganizmi:  ArrayList<Koristni> = ArrayList<Koristni>(),
        @SerializedName("potPomanjsanjeSlike")
        var potPomanjsanjeSlike: String? = null,
        @SerializedName("potiSlik")
        var potiSlik: ArrayList<String> = ArrayList<String>(),
        @SerializedName("potiPomanjsanihSlik")
        var potiPomanjsanihSlik: ArrayList<String> = ArrayList<String>()

)
