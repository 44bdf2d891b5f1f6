package com.belvetec.ang.cocos.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.belvetec.ang.cocos.data.CocosStore
import com.belvetec.ang.cocos.data.NotificationsStore
import com.belvetec.ang.cocos.vpn.AppsRepo
import com.belvetec.ang.cocos.vpn.VpnController
import com.belvetec.ang.core.CoreServiceManager
import com.belvetec.ang.handler.SettingsManager
import com.tallerex.client.AppForeground

/**
 * Main activity. The UI is Jetpack Compose; VPN state is followed through
 * service broadcasts so that changes made outside the app are picked up.
 */
class NativeMainActivity : ComponentActivity() {

    private val serviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context, intent: Intent?) {
            // A null intent or a missing "key" extra is passed on as -1.
            VpnController.onServiceMessage(intent?.getIntExtra("key", -1) ?: -1)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Splash screen has to be installed before super.onCreate.
        installSplashScreen()

        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        CocosStore.init(this)
        NotificationsStore.init(this)

        // Копирование assets в файлы приложения на фоновом потоке.
        Thread {
            // A failure while copying assets is swallowed; the daemon thread does not keep the
            // process alive.
            runCatching {
                SettingsManager.initAssets(applicationContext, assets)
            }
        }.apply { isDaemon = true }.start()

        // Фоновая подгрузка списка установленных приложений.
        runCatching { AppsRepo.prewarm(applicationContext) }

        // Android 13+ runtime notification permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            runCatching {
                ActivityCompat.requestPermissions(
                    this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), 4242
                )
            }
        }

        // Back-button behaviour: instead of closing the app, push it to the
        // background so the VPN keeps running.
        //
        // backHandler is populated by CocosApp; moveTaskToBack is NOT called
        // when the handler consumes the event.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Only an explicit true from the handler consumes the press; a null handler or a
                // false result falls through to moveTaskToBack.
                val shouldConsume = backHandler?.invoke() == true
                if (!shouldConsume) {
                    moveTaskToBack(true)
                }
            }
        })

        // Subscribe to service messages so our VPN state tracks the system.
        val filter = IntentFilter(CoreServiceManager.ACTION_STATE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and up the receiver is not exported, so other apps cannot deliver this
            // action to it.
            ContextCompat.registerReceiver(this, serviceReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(serviceReceiver, filter)
        }

        setContent {
            CocosApp(
                this,
                { handler -> backHandler = handler },
            )
        }
    }

    /** Compose-registered back-action guard. Returns true to consume back-press. */
    private var backHandler: (() -> Boolean)? = null

    override fun onResume() {
        super.onResume()
        // Re-read the VPN state on every resume, since it may have changed while the activity was
        // not visible.
        VpnController.syncFromSystem(this)
        AppForeground.setForeground(true)
    }

    override fun onPause() {
        // The foreground flag is cleared before super.onPause, the reverse of the order in
        // onResume.
        AppForeground.setForeground(false)
        super.onPause()
    }

    override fun onDestroy() {
        try {
            // Any exception from unregistering is dropped so that super.onDestroy still runs.
            unregisterReceiver(serviceReceiver)
        } catch (e: Exception) {
        }
        super.onDestroy()
    }
}
