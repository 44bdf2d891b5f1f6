package com.belvetec.ang.core

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.service.CocosVpnService

/** Starts and stops the app's VPN service for the selected server, and tells its state. */
object CoreServiceManager {
    /** The state broadcast that NativeMainActivity and CocosActivity receive, with an int "key". */
    const val ACTION_STATE = "ru.cocosbot.app.lite.action.activity"
    const val MSG_STATE_START_SUCCESS = 31
    const val MSG_STATE_START_FAILURE = 32
    const val MSG_STATE_STOP_SUCCESS = 41

    fun isRunning(): Boolean = CocosVpnService.core.isRunning

    fun getRunningServerName(): String =
        if (isRunning()) MmkvManager.getSelectServer()?.let { MmkvManager.decodeServerConfig(it)?.remarks }.orEmpty() else ""

    fun startVService(context: Context): Boolean {
        if (MmkvManager.getSelectServer()?.let { MmkvManager.decodeServerConfig(it) } == null) return false
        ContextCompat.startForegroundService(context, Intent(context, CocosVpnService::class.java))
        return true
    }

    fun stopVService(context: Context) {
        context.startService(Intent(context, CocosVpnService::class.java).setAction(CocosVpnService.ACTION_STOP))
    }

    fun sendState(context: Context, key: Int) {
        context.sendBroadcast(Intent(ACTION_STATE).setPackage(context.packageName).putExtra("key", key))
    }
}
