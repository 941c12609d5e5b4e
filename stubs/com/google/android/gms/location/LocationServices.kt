// Stand-in for Google Play services' fused location provider, a device service that can't be had
// here: it answers with the newest last known location of Android's own LocationManager.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(activity: Activity) = FusedLocationProviderClient(activity)
}

class FusedLocationProviderClient(private val context: Context) {
    /** The newest last known location among the providers, or null when none has one. */
    val lastLocation: Task<Location?>
        @SuppressLint("MissingPermission")
        get() {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            return Tasks.forResult(manager.allProviders
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time })
        }
}
