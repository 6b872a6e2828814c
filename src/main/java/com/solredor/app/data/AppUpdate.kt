/*
 * Plain data holder for an available release, with its APK location and its SHA-256 digest.
 */
package com.solredor.app.data

data class AppUpdate(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sha256: String,
    val releaseNotes: String,
)
