package com.prineren.fajralarm

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

/**
 * True when coarse location is granted and, from Android 10 on, background location too; earlier
 * versions have no separate background permission.
 */
fun backgroundLocationPermitted(context: Context): Boolean =
    locationPermitted(context) &&
        (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            ) == PackageManager.PERMISSION_GRANTED)
