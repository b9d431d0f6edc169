/*
 * Builds a get-content intent for an openable file of the requested type, then turns the activity
 * result into an ImportResult that carries back the request code createIntent stored.
 */
package com.daltatro.android.ipclient

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.annotation.CallSuper

class ImportDataContract : ActivityResultContract<ImportOptions, ImportResult>() {

    var requestCode: Int? = null

    @CallSuper
    override fun createIntent(context: Context, input: ImportOptions): Intent {
        requestCode = input.requestCode
        return Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(input.fileType)
    }

    override fun getSynchronousResult(context: Context, input: ImportOptions): SynchronousResult<ImportResult>? {
        return null
    }

    override fun parseResult(resultCode: Int, intent: Intent?): ImportResult {
        // A cancelled or failed pick gives a null Uri, but the request code is still returned.
        return ImportResult(
            uri = intent.takeIf { resultCode == Activity.RESULT_OK }?.data,
            requestCode = requestCode
        )
    }
}
