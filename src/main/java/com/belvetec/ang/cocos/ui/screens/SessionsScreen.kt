/*
 * Shows the signed-in user's device sessions from the server and lets them remove any session
 * other than the current one after a confirmation overlay. All screen state lives in remembered
 * variables inside SessionsScreen. refresh() reloads the list: it runs on first composition, on
 * retry, after a delete and after a purchase is confirmed. When exactly three or four sessions
 * exist, a purchase button opens a payment URL through onOpenUrl and then polls the payment status
 * for up to two minutes. Each card's last-activity text comes from formatActivity.
 */
package com.belvetec.ang.cocos.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belvetec.ang.cocos.data.CocosStore
import com.belvetec.ang.cocos.i18n.t
import com.belvetec.ang.cocos.net.CocosApi
import com.belvetec.ang.cocos.net.createAndroidDevicePayment
import com.belvetec.ang.cocos.net.deleteSession
import com.belvetec.ang.cocos.net.SessionItem
import com.belvetec.ang.cocos.theme.CocosShapes
import com.belvetec.ang.cocos.theme.LocalCocosColors
import com.belvetec.ang.cocos.ui.CocosGhostButton
import com.belvetec.ang.cocos.ui.CocosPrimaryButton

import java.util.Calendar
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Extra tag colours used by the session cards.
private val SessTagText = Color(0xFF00B870)
private val SessTagBg = Color(0x1F00B870)
private val SessTagBorder = Color(0x5900B870)

/**
 * Takes the user and current session from CocosStore; a blank userId means no account, and the
 * screen then makes no network calls.
 */
@Composable
fun SessionsScreen(onOpenUrl: (String) -> Unit) {
    val c = LocalCocosColors.current
    val scope = rememberCoroutineScope()
    val userId = CocosStore.userId
    // Compared with each SessionItem.id to mark the current session, which also hides that card's
    // delete button.
    val currentSessionId = CocosStore.sessionId

    var sessions by remember { mutableStateOf<List<SessionItem>>(emptyList()) }
    var loading by remember { mutableStateOf(true) }
    var loadError by remember { mutableStateOf(false) }
    // A non-null value shows the confirmation overlay for that session id.
    var pendingDeleteId by remember { mutableStateOf<Int?>(null) }
    // Blocks a second delete request while one is still running.
    var deleting by remember { mutableStateOf(false) }
    // Zero means no price is known, and the buy label then omits the price.
    var devicePriceRub by remember { mutableStateOf(0) }
    // Disables the buy button and stops repeat taps until the payment request returns.
    var deviceBuying by remember { mutableStateOf(false) }

    // With a blank user this only clears the loading and error flags. On an exception or a failed
    // response, the old list is kept and loadError is set. The when block shows the error view
    // only when that list is empty.
    fun refresh() {
        if (userId.isBlank()) {
            loading = false; loadError = false; return
        }
        loading = true
        scope.launch {
            // runCatching turns a thrown exception into null, so network errors and failed
            // responses take the same error path.
            val r = runCatching { CocosApi.listSessions(userId) }.getOrNull()
            if (r == null || r.failed) {
                loadError = true
                loading = false
            } else {
                loadError = false
                sessions = r.sessions
                loading = false
            }
        }
    }

    // Both effects are keyed on Unit, so each runs once when the screen enters composition, and
    // the list and price loads run independently.
    LaunchedEffect(Unit) { refresh() }
    LaunchedEffect(Unit) {
        if (userId.isNotBlank()) {
            // Only a positive price is stored, so a failed or zero result leaves the label without
            // a price.
            runCatching { CocosApi.fetchPrices() }.getOrNull()?.let { p ->
                if (p.devicePriceRub > 0) devicePriceRub = p.devicePriceRub
            }
        }
    }

    // Resolved once per composition and passed into formatActivity for same-day timestamps.
    val today = t("today_in")

    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .widthIn(max = 560.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .align(Alignment.TopCenter)
                .padding(horizontal = 16.dp)
        ) {
            Text(
                t("sessions_screen_title"),
                fontSize = 22.sp, fontWeight = FontWeight.Bold, color = c.text0,
                modifier = Modifier.padding(top = 14.dp, bottom = 16.dp)
            )

            // Branch order matters. Because loading comes before the list, the cards are hidden
            // during every refresh, including the one after a delete. If a later refresh fails
            // while three sessions are already loaded, the three cards stay visible instead of the
            // error view.
            when {
                userId.isBlank() -> Text(
                    t("account_required"), fontSize = 13.sp, color = c.text2,
                    modifier = Modifier.padding(top = 8.dp)
                )
                loading -> Box(Modifier.fillMaxWidth().padding(top = 60.dp), contentAlignment = Alignment.Center) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(Modifier.size(22.dp), color = c.accent, strokeWidth = 2.dp)
                        Spacer(Modifier.size(12.dp))
                        Text(t("loading_dots"), fontSize = 14.sp, color = c.text2)
                    }
                }
                loadError && sessions.isEmpty() -> Column(
                    Modifier.fillMaxWidth().padding(top = 50.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(t("sessions_load_error"), fontSize = 13.sp, color = c.text2, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(16.dp))
                    // Retry calls refresh() directly. That sets loading, so the spinner replaces
                    // this error view.
                    CocosPrimaryButton(t("retry"), onClick = { refresh() }, modifier = Modifier.widthIn(max = 220.dp))
                }
                sessions.isEmpty() -> Text(
                    t("no_sessions"), fontSize = 13.sp, color = c.text2,
                    modifier = Modifier.padding(top = 40.dp)
                )
                else -> {
                    sessions.forEachIndexed { i, s ->
                        if (i > 0) Spacer(Modifier.height(10.dp))
                        // A null device name falls back to the translated default name.
                        val name = s.deviceName ?: t("device_default")
                        val isCurrent = s.id == currentSessionId
                        // formatActivity returns "" for a lastSeen of zero or below, so the label
                        // then ends with only a trailing space.
                        val activity = t("activity_label") + " " + formatActivity(s.lastSeen, today)
                        // Passing null for the current session makes SessionCard render no delete
                        // button.
                        SessionCard(
                            name = name,
                            isCurrent = isCurrent,
                            activity = activity,
                            onDelete = if (isCurrent) null else ({ pendingDeleteId = s.id })
                        )
                    }

                    // Buy device block — only while user has 3..4 devices.
                    if (sessions.size in 3..4) {
                        Spacer(Modifier.height(18.dp))
                        // While the request runs, the label reads the "opening" text. Otherwise
                        // the price is added only when it is known; for example, a price of 299
                        // gives the buy text followed by " · 299 ₽".
                        CocosPrimaryButton(
                            if (deviceBuying) t("opening")
                            else t("buy_device") + (if (devicePriceRub > 0) " · $devicePriceRub ₽" else ""),
                            onClick = {
                                if (deviceBuying || userId.isBlank()) return@CocosPrimaryButton
                                deviceBuying = true
                                scope.launch {
                                    // The busy flag is cleared as soon as the response arrives,
                                    // before polling begins, so the button is enabled again while
                                    // polling goes on.
                                    val res = runCatching { CocosApi.createAndroidDevicePayment() }.getOrNull()
                                    deviceBuying = false
                                    // A failed request, a missing URL or a missing order id ends
                                    // the flow silently after the flag is cleared.
                                    if (res?.ok != true) return@launch
                                    val url = res.paymentUrl
                                    if (url.isNullOrBlank()) return@launch
                                    onOpenUrl(url)
                                    val orderId = res.orderId ?: return@launch
                                    val started = System.currentTimeMillis()
                                    // The first check comes 2 s after the URL opens, then one
                                    // every 3 s until 120 000 ms have passed since started.
                                    // Ignoring request time, that is at most about 40 checks. The
                                    // loop runs in the composition's scope, so leaving the screen
                                    // cancels it.
                                    delay(2000)
                                    while (System.currentTimeMillis() - started < 120_000) {
                                        val check = runCatching { CocosApi.checkPayment(orderId) }.getOrNull()
                                        // On activation the list reloads. A new session count
                                        // outside 3..4 then removes this purchase block.
                                        if (check?.ok == true && check.activated) { refresh(); break }
                                        delay(3000)
                                    }
                                }
                            },
                            enabled = !deviceBuying,
                            loading = deviceBuying
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            t("device_total_limit"), fontSize = 13.sp, color = c.text2,
                            textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
        }

        // Drawn after the Column inside the same Box, so the overlay covers the list.
        pendingDeleteId?.let { id ->
            ConfirmDeleteDialog(
                onConfirm = {
                    pendingDeleteId = null
                    if (userId.isBlank() || deleting) return@ConfirmDeleteDialog
                    deleting = true
                    scope.launch {
                        // Clearing pendingDeleteId first closes the overlay at once. The delete
                        // result, including any exception, is ignored, and the refresh that always
                        // follows shows whatever the server now holds.
                        runCatching { CocosApi.deleteSession(userId, id) }
                        deleting = false
                        refresh()
                    }
                },
                onCancel = { pendingDeleteId = null }
            )
        }
    }
}

/**
 * Each card puts the name and activity column in the weighted space, so the optional delete button
 * stays at the right edge. The "current" tag appears only when isCurrent is true.
 */
@Composable
private fun SessionCard(name: String, isCurrent: Boolean, activity: String, onDelete: (() -> Unit)?) {
    val c = LocalCocosColors.current
    Row(
        Modifier
            .fillMaxWidth()
            .clip(CocosShapes.card)
            .background(c.bg1)
            .border(BorderStroke(1.dp, c.border), CocosShapes.card)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(name, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = c.text0)
                if (isCurrent) {
                    Spacer(Modifier.size(8.dp))
                    Box(
                        Modifier
                            .clip(RoundedCornerShape(50))
                            .background(SessTagBg)
                            .border(BorderStroke(1.dp, SessTagBorder), RoundedCornerShape(50))
                            .padding(horizontal = 8.dp, vertical = 2.dp)
                    ) {
                        Text(
                            t("session_current").uppercase(),
                            fontSize = 10.sp, fontWeight = FontWeight.SemiBold,
                            letterSpacing = 0.5.sp, color = SessTagText
                        )
                    }
                }
            }
            Spacer(Modifier.height(3.dp))
            Text(activity, fontSize = 12.sp, color = c.text2)
        }
        // The delete button exists only when a callback is given; SessionsScreen passes none for
        // the current session.
        if (onDelete != null) {
            Spacer(Modifier.size(10.dp))
            Box(
                Modifier
                    .size(36.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .border(BorderStroke(1.dp, c.border), RoundedCornerShape(10.dp))
                    .clickable(onClick = onDelete),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    Icons.Outlined.DeleteOutline, contentDescription = t("delete"),
                    tint = c.danger, modifier = Modifier.size(18.dp)
                )
            }
        }
    }
}

/**
 * Draws a full-screen scrim overlay inside the caller's layout rather than a platform dialog. A
 * tap on the scrim cancels, while the card's Delete and Cancel buttons call the two callbacks.
 */
@Composable
private fun ConfirmDeleteDialog(onConfirm: () -> Unit, onCancel: () -> Unit) {
    val c = LocalCocosColors.current
    // The clickable comes before the padding, so the 20 dp margin is also part of the cancel tap
    // area.
    Box(
        Modifier.fillMaxSize().background(Color(0xB8000000)).clickable(onClick = onCancel).padding(20.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(
            Modifier
                .widthIn(max = 320.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(c.bg1)
                .border(BorderStroke(1.dp, c.border), RoundedCornerShape(16.dp))
                .clickable(interactionSource = null, indication = null, onClick = {})   // taps on the card stay off the scrim
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("⚠️", fontSize = 44.sp)
            Spacer(Modifier.height(10.dp))
            Text(
                t("delete_session_title"), fontSize = 18.sp, fontWeight = FontWeight.Bold,
                color = c.text0, textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))
            Text(
                t("delete_session_desc"), fontSize = 13.sp, color = c.text1,
                textAlign = TextAlign.Center, lineHeight = 20.sp
            )
            Spacer(Modifier.height(20.dp))
            CocosPrimaryButton(t("delete"), onClick = onConfirm)
            Spacer(Modifier.height(12.dp))
            CocosGhostButton(t("cancel"), onClick = onCancel)
        }
    }
}

/** Formats a timestamp as "<today> HH:mm" or "dd.MM.yyyy HH:mm"; empty for non-positive or on failure. */
private fun formatActivity(ms: Long, todayLabel: String): String {
    // Zero or negative timestamps count as missing and give an empty string.
    if (ms <= 0) return ""
    // Any exception while reading the calendar gives "" through getOrDefault.
    return runCatching {
        // Both calendars use the device's default time zone and locale, so "today" means the
        // device's local date.
        val cal = Calendar.getInstance().apply { timeInMillis = ms }
        val now = Calendar.getInstance()
        val hh = cal.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0')
        val mm = cal.get(Calendar.MINUTE).toString().padStart(2, '0')
        // Both year and day of year must match. A timestamp from the same date one year earlier
        // falls through to the full-date form.
        if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
            cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
        ) {
            "$todayLabel $hh:$mm"
        } else {
            // For example, 5 March 2024 at 09:07 on any other day gives "05.03.2024 09:07".
            val dd = cal.get(Calendar.DAY_OF_MONTH).toString().padStart(2, '0')
            // Calendar.MONTH counts from zero, so one is added before padding.
            val mo = (cal.get(Calendar.MONTH) + 1).toString().padStart(2, '0')
            val yy = cal.get(Calendar.YEAR)
            "$dd.$mo.$yy $hh:$mm"
        }
    }.getOrDefault("")
}
