/*
 * Holds one installed app's package name, display label and icon.
 */
package com.daltatro.android.ipclient

import android.graphics.drawable.Drawable

data class AppEntry(
    var packageName: String,
    var appName: String,
    var appIcon: Drawable
)
