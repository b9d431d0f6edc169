/*
 * Holds the file type for the picker and a request code handed back with the result.
 */
package com.daltatro.android.ipclient

data class ImportOptions(
    var fileType: String,
    var requestCode: Int?
)
