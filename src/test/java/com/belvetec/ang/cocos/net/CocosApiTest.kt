/*
 * Drives CocosApi end to end against the local backend that Backend starts, one feature per test.
 * Tests that need an account call Backend.signIn, which stores the token the authed calls then
 * send. The /_test/ posts change backend state that no app call can, such as marking an order paid
 * or publishing a version.
 */
package com.belvetec.ang.cocos.net

import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.Backend
import com.belvetec.ang.cocos.data.CocosStore
import com.belvetec.ang.cocos.data.NotificationsStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CocosApiTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own address and meets no rate
     * limit, sessions or messages from another.
     */
    private val email = "user${System.nanoTime()}@example.com"

    @Before
    fun setUp() {
        CocosStore.init(ApplicationProvider.getApplicationContext())
        NotificationsStore.init(ApplicationProvider.getApplicationContext())
        // Starts the backend once per JVM and points cocos.backend at it; later calls give the
        // same address.
        Backend.start()
    }

    @Test
    fun signInByCodeRejectsAWrongCodeAndABadEmail() = runBlocking {
        assertEquals("invalid_email", CocosApi.requestCode("not-an-email").error)
        assertTrue(CocosApi.requestCode(email).ok)
        // A second request straight after the first is refused with rate_limit and a retryAfter
        // value.
        val again = CocosApi.requestCode(email)
        assertEquals("rate_limit", again.error)
        assertNotNull(again.retryAfter)
        val code = Backend.code(email)
        // Picks a code sure to differ from the one the backend logged.
        val wrong = if (code == "0000") "1111" else "0000"
        assertEquals("invalid_code", CocosApi.verifyCode(email, wrong).error)
        val r = CocosApi.verifyCode(email, code)
        assertTrue(r.ok)
        assertEquals(email, r.email)
        assertTrue(r.token!!.isNotBlank() && r.userId!!.isNotBlank())
        assertTrue(r.vless!!.startsWith("vless://"))
        // A used code cannot be verified a second time.
        assertEquals("code_expired", CocosApi.verifyCode(email, code).error)
    }

    @Test
    fun qrCreatePollApproveSignsTheNewDeviceIn() = runBlocking {
        val created = CocosApi.qrCreate("TV")
        // qrPayload and parseScannedCode round-trip, so code is the one qrCreate made.
        val code = CocosApi.parseScannedCode(CocosApi.qrPayload(created.code!!))
        assertEquals("pending", CocosApi.qrPoll(code).status)
        // This test has not signed in yet, so there is no token to approve with.
        assertEquals("no_token", CocosApi.qrApprove(code).error)
        val me = Backend.signIn(email)
        assertTrue(CocosApi.qrApprove(code).ok)
        val p = CocosApi.qrPoll(code)
        assertEquals("approved", p.status)
        assertEquals(me.userId, p.userId)
        assertNotNull(p.token)
        // Only one poll hands out the approval; the next reports expired, as does a code the
        // backend never made.
        assertEquals("expired", CocosApi.qrPoll(code).status)
        assertEquals("expired", CocosApi.qrApprove("NOPE").error)
    }

    @Test
    fun fetchMeGivesTheAccountAndUnauthorizedForABadToken() = runBlocking {
        val me = Backend.signIn(email)
        val r = CocosApi.fetchMe("dev")!!
        assertEquals(me.userId, r.userId)
        assertEquals(email, r.email)
        assertEquals(0, r.daysLeft)
        assertFalse(r.unauthorized)
        CocosStore.token = "ck_0_bad"
        // A rejected token gives a result with unauthorized set rather than null.
        assertTrue(CocosApi.fetchMe("dev")!!.unauthorized)
    }

    @Test
    fun sessionsRegisterListDeleteAndTheDeviceLimit() = runBlocking {
        val me = Backend.signIn(email)
        val first = CocosApi.registerSession(me.userId!!, "1.0")
        assertTrue(first.ok && first.sessionId > 0)
        assertEquals(listOf(first.sessionId), CocosApi.listSessions(me.userId!!).sessions.map { it.id })
        val others = (1..2).map { CocosApi.registerSession(me.userId!!, null).sessionId }
        // The fourth registration for one account is refused with limitReached, so the backend
        // allows three.
        val full = CocosApi.registerSession(me.userId!!, null)
        assertFalse(full.ok)
        assertTrue(full.limitReached)
        val left = CocosApi.deleteSession(me.userId!!, others[0])
        assertTrue(left.ok)
        // Deletion returns the remaining sessions in registration order; deleting the same id
        // again fails, as does listing with an empty user id.
        assertEquals(listOf(first.sessionId, others[1]), left.sessions.map { it.id })
        assertTrue(CocosApi.deleteSession(me.userId!!, others[0]).failed)
        assertTrue(CocosApi.listSessions("").failed)
    }

    @Test
    fun serversListActivateOnlyWithDaysAndDeactivate() = runBlocking {
        Backend.signIn(email)
        val list = CocosApi.fetchExtraServers()
        assertTrue(list.online)
        // What fetchExtraServers got is kept and returned unchanged by cachedExtraServers.
        assertEquals(list.servers, CocosApi.cachedExtraServers())
        val id = list.servers.first().id
        assertEquals("no_subscription", CocosApi.activateServer(id).error)

        val order = CocosApi.createExtendPayment(30).orderId!!
        // Marks the order paid directly, giving the account 30 days, after which activation
        // succeeds.
        Backend.post("/_test/pay", """{"order":"$order"}""")
        val on = CocosApi.activateServer(id)
        assertTrue(on.ok)
        assertTrue(on.vless!!.startsWith("vless://"))
        CocosApi.deactivateServers()
    }

    @Test
    fun vkServerGivesPeerAndPassword() = runBlocking {
        val vk = CocosApi.fetchVkServer()!!
        assertTrue(vk.peer.matches(Regex("127\\.0\\.0\\.1:\\d+")))
        assertNotNull(vk.password)
    }

    @Test
    fun notificationsArriveSinceTheLastSync() = runBlocking {
        Backend.signIn(email)
        assertTrue(CocosApi.fetchNotifications().new.isEmpty())
        // The first fetch finds nothing but records a sync time.
        assertNotNull(NotificationsStore.lastSync())
        Backend.post("/_test/notify", """{"body":"hello $email"}""")
        // A notice of type update shows up as hasUpdate, not as a new item.
        Backend.post("/_test/notify", """{"type":"update"}""")
        val poll = CocosApi.fetchNotifications()
        assertEquals(listOf("hello $email"), poll.new.map { it.body })
        assertTrue(poll.hasUpdate)
        // A third fetch right after finds nothing new.
        assertTrue(CocosApi.fetchNotifications().new.isEmpty())
    }

    @Test
    fun supportSendsTextAndImageAndCountsReplies() = runBlocking {
        Backend.signIn(email)
        assertTrue(CocosApi.supportSend("help me", ""))
        assertTrue(CocosApi.supportSend("", "iVBORw0KGgo="))
        Backend.post("/_test/reply", """{"email":"$email","body":"we are on it"}""")
        assertEquals(1, CocosApi.supportUnread())
        val msgs = CocosApi.supportList(0)
        // supportList(0) gives every message oldest first, the image one with a null body and an
        // image URL; reading the list clears the unread count, and supportList(id) gives only the
        // messages after that id.
        assertEquals(listOf("help me", null, "we are on it"), msgs.map { it.body })
        assertTrue(msgs[1].imageUrl!!.contains("/api/support/image/"))
        assertEquals(0, CocosApi.supportUnread())
        assertEquals(listOf("we are on it"), CocosApi.supportList(msgs[1].id).map { it.body })
    }

    @Test
    fun pricesAndAPaymentThatStaysUnpaid() = runBlocking {
        Backend.signIn(email)
        assertEquals(150, CocosApi.fetchPrices().devicePriceRub)
        assertEquals("bad_days", CocosApi.createExtendPayment(0).error)
        val pay = CocosApi.createAndroidDevicePayment()
        assertTrue(pay.paymentUrl!!.endsWith(pay.orderId!!))
        val check = CocosApi.checkPayment(pay.orderId!!)
        assertTrue(check.ok)
        // Nobody paid this order, so the check succeeds but nothing is activated.
        assertFalse(check.activated)
        CocosStore.token = null
        assertEquals("no_token", CocosApi.createExtendPayment(30).error)
    }

    @Test
    fun versionCheckFindsOnlyANewerVersion() = runBlocking {
        // At the backend's starting version nothing newer than 4_000_100 is offered.
        assertFalse(CocosApi.checkUpdate(4_000_100).available)
        Backend.post("/_test/version", """{"version_code":4000200,"version_name":"4.0.200"}""")
        val u = CocosApi.checkUpdate(4_000_100)
        // Resets the published version before asserting, so a failing check below still leaves no
        // newer version for other tests.
        Backend.post("/_test/version", """{"version_code":100,"version_name":"4.0.100"}""")
        assertTrue(u.available)
        assertEquals("4.0.200", u.versionName)
        assertTrue(u.url!!.endsWith(".apk"))
    }
}
