/*
 * Tests SettingsStore's per-profile storage. Values written while profile 1 is active are hidden
 * after switching to profile 2, where the flows give their defaults, and they come back on
 * switching to 1; the detailed-logs flag is shared across profiles. The second test checks that a
 * secret written with putSecret replaces the plain value under the profile's key and is not kept
 * as readable text. The password flow still reads it back in plain form.
 */
package com.tallerex.client

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val store = SettingsStore(ApplicationProvider.getApplicationContext())

    @Test
    fun savesAreReadBackPerActiveProfile() = runBlocking {
        store.edit {
            it.saveActiveProfile(1)
            it.save("10.0.0.1:1", "h1", "h2", 4, "tcp", 9100, "sni.example", true)
            // applyPorts runs after save in the same edit, and ListenPortFlow later reads 9101,
            // its third argument.
            applyPorts(it, 1111, 2222, 9101)
            store.saveDeploy(it, "ip1", "login1", "pw1", "22", "8.8.8.8", "8.8.4.4")
            it.saveDetailedLogs(true)
        }
        store.edit { it.saveActiveProfile(2) }
        val d = store.data
        assertEquals(2, ActiveProfileFlow(d).first())
        assertEquals("", ActivePeerKeyFlow(d).first())
        // 9000 is the listen port of a profile with nothing saved.
        assertEquals(9000, ListenPortFlow(d).first())
        assertEquals("", DeployIpFlow(d).first())
        assertEquals(true, DetailedLogsFlow(d).first())

        store.edit { it.saveActiveProfile(1) }
        assertEquals("10.0.0.1:1", ActivePeerKeyFlow(d).first())
        assertEquals("h1", ActiveVkHashesFlow(d).first())
        assertEquals(4, WorkersPerHashFlow(d).first())
        assertEquals("tcp", ProtocolFlow(d).first())
        assertEquals(9101, ListenPortFlow(d).first())
        assertEquals(2222, ServerWgPortFlow(d).first())
        assertEquals(true, NoDnsFlow(d).first())
        assertEquals("ip1", DeployIpFlow(d).first())
        assertEquals("login1", DeployLoginFlow(d).first())
        assertEquals("pw1", DeployPasswordFlow(d, store).first())
        assertEquals("8.8.4.4", Dns2Flow(d).first())
    }

    @Test
    fun secretsAreKeptEncryptedAndReadBack() = runBlocking {
        store.edit {
            it.saveActiveProfile(0)
            it[SettingsStore.getProfileKey(SettingsStore.CONNECTION_PASSWORD, 0)] = "plain"
        }
        assertEquals("plain", ConnectionPasswordFlow(store.data, store).first())
        // edit returns the stored preferences after the change, so the raw keys can be inspected
        // below.
        val prefs = store.edit {
            store.putSecret(it, SettingsStore.CONNECTION_PASSWORD_ENCRYPTED, SettingsStore.CONNECTION_PASSWORD, "s3cret", 0)
            it.saveCaptchaMode("manual")
        }
        assertEquals(null, prefs[SettingsStore.getProfileKey(SettingsStore.CONNECTION_PASSWORD, 0)])
        assertEquals(false, prefs[SettingsStore.getProfileKey(SettingsStore.CONNECTION_PASSWORD_ENCRYPTED, 0)]!!.contains("s3cret"))
        assertEquals("s3cret", ConnectionPasswordFlow(store.data, store).first())
        assertEquals("manual", CaptchaModeFlow(store.data).first())
    }
}
