package com.belvetec.ang

import android.app.Application
import com.belvetec.ang.handler.DiagLog

/** The Application the manifest names: it keeps the process-wide context and starts DiagLog. */
class AngApplication : Application() {
    companion object {
        lateinit var application: AngApplication
    }

    override fun onCreate() {
        super.onCreate()
        application = this
        DiagLog.init(this)
    }
}
