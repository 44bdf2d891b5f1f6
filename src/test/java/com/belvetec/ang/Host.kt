package com.belvetec.ang

import android.app.Application
import android.app.Service
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** What Android does for the app that Robolectric leaves to the test: running the services it starts. */
object Host {
    private val running = HashMap<Class<*>, Service>()

    /** Runs every service start the app asked for, as Android would, until [done] or 5 s pass. */
    fun runServices(done: () -> Boolean = { true }) {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val deadline = System.currentTimeMillis() + 5_000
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
