package com.belvetec.ang

import android.app.Application
import com.belvetec.ang.handler.DiagLog
import com.tencent.mmkv.MMKV

/** The Application the manifest names: it keeps the process-wide context and starts MMKV and DiagLog. */
class AngApplication : Application() {
    companion object {
        lateinit var application: AngApplication
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        MMKV.initialize(this)
        DiagLog.init(this)
    }
}
