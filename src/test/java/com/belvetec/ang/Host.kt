package com.belvetec.ang

import android.app.Application
import android.app.Service
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * What Android does for the app that Robolectric leaves to the test: running the services it
 * starts, and the native libraries the package brings (the VK client stand-in as libclient.so).
 */
object Host {
    fun installNativeLibraries() {
        val info = ApplicationProvider.getApplicationContext<Application>().applicationInfo
        if (info.nativeLibraryDir == null) info.nativeLibraryDir = File(info.dataDir, "lib").path
        val dir = File(info.nativeLibraryDir).apply { mkdirs() }
        File("stubs/vkclient/libclient.py").copyTo(File(dir, "libclient.so"), overwrite = true).setExecutable(true)
    }

    private val running = HashMap<Class<*>, Service>()

    /** Runs the main looper and every service start the app asked for, as Android would, until [done] or the time passes. */
    fun runServices(timeoutMs: Long = 5_000, done: () -> Boolean = { true }) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val deadline = System.currentTimeMillis() + timeoutMs
        do {
            ShadowLooper.idleMainLooper()
            while (true) {
                val intent = shadowOf(app).nextStartedService ?: break
                @Suppress("UNCHECKED_CAST")
                val cls = Class.forName(intent.component!!.className) as Class<Service>
                val service = running.getOrPut(cls) { Robolectric.buildService(cls, intent).create().get() }
                service.onStartCommand(intent, 0, 1)
                ShadowLooper.idleMainLooper()
            }
            if (done()) return
            Thread.sleep(20)
        } while (System.currentTimeMillis() < deadline)
    }
}
