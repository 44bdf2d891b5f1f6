/*
 * Robolectric tests that drive VkController against a client process that TunnelManager launches
 * from the native libraries installed before each test. Host.runServices is given a condition to
 * wait for, with a larger limit where a start or restart takes longer. connect() is the shared
 * first step and returns the client's Process so a test can check it or kill it. tearDown
 * disconnects and waits until TunnelManager has stopped and its start/stop mutex is free, so the
 * next test never starts while a stop is still running.
 */
package com.belvetec.ang.cocos.vpn

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.Host
import com.belvetec.ang.cocos.vpn.VkController.State
import com.tallerex.client.TunnelManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VkControllerTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() = Host.installNativeLibraries()

    @After
    fun tearDown() {
        VkController.disconnect(ctx)
        Thread.sleep(200)
        Host.runServices { !TunnelManager.running.value && !TunnelManager.startStopMutex.isLocked }
    }

    private fun connect(): Process {
        VkController.connect(ctx, "https://vk.com/call/join/abc123", "127.0.0.1:56000", "secret")
        // CONNECTING is awaited on its own first, so the test proves the state passes through it
        // before CONNECTED.
        Host.runServices { VkController.status.value.state == State.CONNECTING }
        assertEquals(State.CONNECTING, VkController.status.value.state)
        Host.runServices(10_000) { VkController.status.value.state == State.CONNECTED }
        assertEquals(State.CONNECTED, VkController.status.value.state)
        assertTrue(VkController.status.value.workers > 0)
        return TunnelManager.process!!
    }

    @Test
    fun connectReachesConnectedAndDisconnectStopsTheClient() {
        val proc = connect()
        assertTrue(proc.isAlive)
        VkController.disconnect(ctx)
        Host.runServices { VkController.status.value.state == State.DISCONNECTED }
        assertEquals(State.DISCONNECTED, VkController.status.value.state)
        assertTrue(!proc.isAlive)
        assertNull(TunnelManager.process)
    }

    @Test
    fun watchdogRestartsAClientThatDies() {
        val first = connect()
        // Killing the client and waiting for it to exit makes it die as a crash would, with no
        // disconnect.
        first.destroyForcibly().waitFor()
        // The watchdog has acted once TunnelManager holds a different Process object with workers
        // up again; identity, not equality, tells the new process from the old one.
        Host.runServices(20_000) { TunnelManager.process.let { it != null && it !== first } && TunnelManager.activeWorkers.value > 0 }
        assertNotSame(first, TunnelManager.process)
        assertTrue(TunnelManager.process!!.isAlive)
        assertEquals(State.CONNECTED, VkController.status.value.state)
    }

    @Test
    fun aClientThatCanNotStartEndsFailed() {
        // With libclient.so gone from the native library folder the client cannot be launched, so
        // connect must end FAILED with its start-failure message.
        java.io.File(ctx.applicationInfo.nativeLibraryDir, "libclient.so").delete()
        VkController.connect(ctx, "https://vk.com/call/join/abc123", "127.0.0.1:56000", "secret")
        Host.runServices { VkController.status.value.state == State.FAILED }
        assertEquals(State.FAILED, VkController.status.value.state)
        assertTrue(VkController.status.value.message!!.startsWith("Клиент не запустился"))
    }
}
