/*
 * Holds the picked file's Uri, null unless the pick succeeded, with the request code from
 * ImportOptions.
 */
package com.daltatro.android.ipclient

import android.net.Uri

data class ImportResult(
    var uri: Uri?,
    var requestCode: Int?
)
