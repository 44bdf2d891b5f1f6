package com.belvetec.ang.handler

import android.content.Context
import android.content.res.AssetManager
import java.io.File

object SettingsManager {
    /** Copies the core's data files (the *.dat assets) into files/assets, where the core reads them. */
    fun initAssets(context: Context, assets: AssetManager) {
        val dir = File(context.filesDir, "assets").apply { mkdirs() }
        for (name in assets.list("").orEmpty().filter { it.endsWith(".dat") }) {
            val target = File(dir, name)
            if (target.exists()) continue
            assets.open(name).use { input -> target.outputStream().use { input.copyTo(it) } }
        }
    }
}
