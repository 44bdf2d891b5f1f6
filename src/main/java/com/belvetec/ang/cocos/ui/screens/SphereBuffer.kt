package com.belvetec.ang.cocos.ui.screens

import android.graphics.Bitmap

/**
 * Double-buffered sphere canvas — two bitmaps plus a shared pixel array; [swap] flips which
 * bitmap [bitmap] returns.
 */
internal class SphereBuffer(val size: Int) {
    private val a: Bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    private val b: Bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    private var useA = true
    /**
     * Both bitmaps share this single array of size*size ints; for example, size 200 gives 40,000
     * entries.
     */
    val pixels: IntArray = IntArray(size * size)

    val bitmap: Bitmap
        get() = if (useA) a else b

    fun swap() {
        useA = !useA
    }
}
