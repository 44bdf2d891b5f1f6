package com.belvetec.ang.helper

import android.app.Activity
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import com.belvetec.ang.ui.ScannerActivity

/**
 * Opens ScannerActivity for its result. Built as a field of [activity], so the constructor only
 * registers the launcher; [launch] hands the scanned text (null when cancelled) to its callback.
 */
class QRCodeScannerHelper(private val activity: ComponentActivity) {
    private var onResult: ((String?) -> Unit)? = null

    private val launcher = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val cb = onResult
        onResult = null
        cb?.invoke(if (res.resultCode == Activity.RESULT_OK) res.data?.getStringExtra("SCAN_RESULT") else null)
    }

    fun launch(callback: (String?) -> Unit) {
        onResult = callback
        launcher.launch(Intent(activity, ScannerActivity::class.java))
    }
}
