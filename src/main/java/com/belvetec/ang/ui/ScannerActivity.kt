package com.belvetec.ang.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import com.belvetec.ang.handler.MmkvManager
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.DecoratedBarcodeView

/** Scans one QR code with the camera and returns its text as the "SCAN_RESULT" extra. */
class ScannerActivity : ComponentActivity() {
    lateinit var barcodeView: DecoratedBarcodeView
        private set

    /** Where the scanner delivers a decoded code. */
    val callback = BarcodeCallback { result ->
        setResult(Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", result.text))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        barcodeView = DecoratedBarcodeView(this)
        setContentView(barcodeView)
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), 1)
        }
        // Scanning starts at once when the caller asked for it, else at a tap on the preview.
        if (MmkvManager.decodeSettingsBool("pref_start_scan_immediate", false)) barcodeView.decodeSingle(callback)
        else barcodeView.setOnClickListener { barcodeView.decodeSingle(callback) }
    }

    override fun onResume() {
        super.onResume()
        barcodeView.resume()
    }

    override fun onPause() {
        super.onPause()
        barcodeView.pause()
    }
}
