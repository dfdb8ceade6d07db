package com.obtevan.myandroidauto.nav

/** A position in degrees (WGS84). */
data class LatLng(val lat: Double, val lon: Double)
