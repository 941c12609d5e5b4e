/*
 * Groups an Izbruh, a Monitoring and a Skodljivec read from one JSON object; any of them may be
 * null.
 */
package org.teldenex.e_prirocnik.pojos

import com.google.gson.annotations.SerializedName

data class IzbruhMonitoringSkodljivec (
  @SerializedName("izbruh") val izbruh: Izbruh? = null,
  @SerializedName("monitoring") val monitoring: Monitoring? = null,
  @SerializedName("skodljivec") val skodljivec: Skodljivec? = null
)
