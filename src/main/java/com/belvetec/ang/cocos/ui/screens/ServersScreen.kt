/*
 * A Compose screen that shows a VK server row and a list of extra servers, each with an ON/OFF
 * switch, and allows only one tunnel at a time. The list appears at once from the cache, and a
 * background fetch replaces it only when the answer comes back online. Row state lives in
 * remembered variables (activeId, busyId, switchingOn, error). A tap on a card or on the globe
 * reaches toggle through getter and setter lambdas for that state. toggle rejects repeat taps
 * through SwitchGuard and the arbiter flag, refuses to turn on a second tunnel, and then runs
 * ServersToggleAction inside TunnelArbiter.runExclusive.
 */
package com.belvetec.ang.cocos.ui.screens

import android.content.Context
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R
import com.belvetec.ang.cocos.CocosFlavor
import com.belvetec.ang.cocos.data.CocosStore
import com.belvetec.ang.cocos.i18n.defaultLang
import com.belvetec.ang.cocos.i18n.t
import com.belvetec.ang.cocos.i18n.tr
import com.belvetec.ang.cocos.net.CocosApi
import com.belvetec.ang.cocos.net.ExtraServer
import com.belvetec.ang.cocos.theme.CocosShapes
import com.belvetec.ang.cocos.theme.LocalCocosColors
import com.belvetec.ang.cocos.vpn.TunnelArbiter
import com.belvetec.ang.cocos.vpn.VpnController
import com.belvetec.ang.handler.DiagLog
import java.util.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * «Серверы»: VK-сервер и дополнительные серверы с переключателем ON/OFF.
 * Пока активен один туннель, включение остальных заблокировано.
 * Список берётся из кэша и тихо обновляется с сервера; если обновление не удалось —
 * остаётся кэш; «не удалось подключиться» — только при пустом списке,
 * с кнопкой «Попробовать ещё раз». США — первыми, остальные — следом.
 */
@Composable
fun ServersScreen(
    status: VpnController.VpnStatus,
    onConnect: (configJson: String) -> Unit,
    onDisconnect: () -> Unit,
    vkActive: Boolean = false,
    vkBusy: Boolean = false,
    onOpenVk: () -> Unit = {},
    onVkOff: () -> Unit = {},
) {
    val c = LocalCocosColors.current
    // This scope belongs to the composition, so the toggle and retry coroutines it launches are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Anti double-tap: re-entrancy (busy) + cooldown
    val guard = remember { SwitchGuard() }

    // Кэш-мгновенно: не мигаем спиннером, если уже знаем список с прошлого раза
    val appCtx = LocalContext.current.applicationContext
    // Because the value is remembered, a recomposition keeps the list the refresh wrote and does
    // not go back to the cache.
    var servers by remember { mutableStateOf(CocosApi.cachedExtraServers()) }
    // The spinner starts only when the cache is empty. For example, with 3 cached servers the rows
    // draw at once and the refresh runs unseen.
    var loading by remember { mutableStateOf(servers.isEmpty()) }
    var badConn by remember { mutableStateOf(false) }
    // The value 0 means no extra server is on. The globe's baseActive check and the "busy other"
    // lock both rely on this.
    var activeId by remember { mutableIntStateOf(CocosStore.activeServerId) }
    // Only one row can be in transition. Null enables every switch again through anyBusy.
    var busyId by remember { mutableStateOf<Int?>(null) } // строка в переходе
    var switchingOn by remember { mutableStateOf(false) }   // в переходе идёт ВКЛЮЧЕНИЕ (иначе выкл.)
    var error by remember { mutableStateOf<String?>(null) }

    // Тихое обновление с сервера — только если реально что-то пришло; иначе кэш остаётся
    LaunchedEffect(Unit) {
        // runCatching turns a thrown network error into null, so a failure takes the same else
        // branch as an offline reply.
        val res = runCatching { CocosApi.fetchExtraServers() }.getOrNull()
        // An online reply replaces the cache even when its list is empty. That case then shows the
        // neutral "unavailable" text, not bad connection.
        if (res?.online == true) {
            servers = res.servers
            badConn = false
        } else {
            // Упал — показываем кэш (servers не трогаем); «bad conn» — только с пустым кэшем
            badConn = servers.isEmpty()
        }
        // This is cleared on both branches, so the spinner never stays after the first fetch ends.
        loading = false
    }

    // US first, остальные следом
    val ordered = remember(servers) {
        // A server counts as US by a case-insensitive "US" country code or by its trimmed name.
        val us = { s: ExtraServer -> s.country.equals("US", true) || s.name.trim() == "США" }
        // Two filters keep the original order inside each group. For example, [DE, us, FI, US]
        // becomes [us, US, DE, FI]. The list is rebuilt only when servers changes.
        servers.filter(us) + servers.filter { !us(it) }
    }

    // Starfield — ВНЕ бранча full/lite, чтобы remember-слоты были безусловны
    val stars = remember {
        // The fixed seed gives the same star layout every time the screen is composed, so the
        // stars don't jump between visits.
        val r = Random(20260709L)
        // There are 150 stars, each stored as [x fraction, y fraction, radius 0.5–1.9 px, alpha
        // 0.25–0.85]. The ranges come from nextFloat in [0,1) times 1.4 plus 0.5, and times 0.6
        // plus 0.25.
        Array(150) { floatArrayOf(r.nextFloat(), r.nextFloat(), r.nextFloat() * 1.4f + 0.5f, r.nextFloat() * 0.6f + 0.25f) }
    }
    // The LITE flavor fills a flat bg0. Any other flavor draws the gradient and stars behind the
    // content.
    val bgMod = if (CocosFlavor.LITE)
        Modifier.fillMaxSize().background(c.bg0)
    else
        Modifier.fillMaxSize().drawBehind {
            // The gradient is centred across the width at 28% of the height, with a radius of 1.1
            // times the longer side. On a 1080×2400 canvas that radius is 2640 px, which reaches
            // every corner.
            drawRect(
                Brush.radialGradient(
                    colors = listOf(Color(0xFF0A0F1C), Color(0xFF05070D), Color(0xFF02030A)),
                    center = Offset(size.width * 0.5f, size.height * 0.28f),
                    radius = maxOf(size.width, size.height) * 1.1f,
                )
            )
            for (s in stars) {
                // The fractions are scaled by the current size, so the stars stretch with the
                // screen. The radius is in pixels, not dp.
                drawCircle(Color.White.copy(alpha = s[3]), radius = s[2], center = Offset(s[0] * size.width, s[1] * size.height))
            }
        }

    // The title and the optional globe keep their size, and the inner list takes what is left of
    // the height.
    Column(
        modifier = bgMod.navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // ВСЕГДА виден (не скроллится): отступ под вырез — только статус-бар.
        Text(
            t("srv_title"),
            modifier = Modifier.statusBarsPadding().padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 4.dp),
            color = c.text0,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(6.dp))
        if (!CocosFlavor.LITE) {
            // baseActive is true when the VPN is connected while no extra server is active.
            // onSelect is ignored while any row is busy; otherwise it finds the tapped id in
            // servers and goes through the same toggle as a card.
            NativeGlobe(
                servers = servers,
                activeId = activeId,
                baseActive = status.state == VpnController.State.CONNECTED && activeId == 0,
                onSelect = { id -> if (busyId == null) servers.firstOrNull { it.id == id }?.let { toggle(guard, vkActive, scope, { error = it }, { activeId }, { activeId = it }, appCtx, { busyId = it }, { switchingOn = it }, onDisconnect, onConnect, status, it) } },
                modifier = Modifier.fillMaxWidth().height(300.dp),
                drawBackground = false,
            )
            Spacer(Modifier.height(12.dp))
        }
        // weight(1f) limits this column to the space left over, so only the list scrolls while the
        // title and globe stay fixed.
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp).padding(top = 2.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // VK-сервер всегда первым
            VkCard(
                statusText = when {
                    // While VK is busy, vkActive decides between the connecting and disconnecting
                    // text. The toggle below turns VK off if it is on, refuses with the active
                    // extra server's name if one is on, and otherwise opens VK.
                    vkBusy -> if (vkActive) t("srv_connecting") else t("srv_disconnecting")
                    vkActive -> t("srv_connected")
                    else -> null
                },
                on = vkActive,
                busy = vkBusy,
                anyBusy = vkBusy || busyId != null,
                onToggle = {
                    if (vkActive) onVkOff()
                    else if (activeId != 0) error = trDefault("srv_busy_other").replace("%s", CocosStore.activeServerName)
                    else onOpenVk()
                },
            )

            // The error stays visible until the next server toggle calls setError(null).
            error?.let { Text(it, modifier = Modifier.padding(bottom = 8.dp), color = c.danger, fontSize = 12.sp) }

            when {
                // This shows on the first load with an empty cache and during a retry. The spinner
                // replaces the retry button, so the button can't be tapped again mid-request.
                loading -> Box(modifier = Modifier.fillMaxWidth().padding(top = 16.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), color = c.accent, strokeWidth = 2.dp)
                }
                // badConn separates a failed fetch with no cache from a successful online reply
                // that held no servers.
                ordered.isEmpty() -> Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                    // bad conn только если НИ РАЗУ не прогрузились (кэша нет); пустой но онлайн — нейтрально
                    Text(
                        if (badConn) t("srv_bad_conn") else t("srv_unavailable"),
                        modifier = Modifier.padding(horizontal = 12.dp),
                        color = c.text2,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center,
                    )
                    // Retry is offered only when the failure is a bad connection. An empty online
                    // reply gets no button.
                    if (badConn) {
                        Spacer(Modifier.height(14.dp))
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(c.bg2)
                                .border(BorderStroke(1.dp, c.border), RoundedCornerShape(10.dp))
                                .clickable {
                                    // Setting loading swaps this block for the spinner at once,
                                    // before the request starts.
                                    loading = true
                                    scope.launch {
                                        val r = runCatching { CocosApi.fetchExtraServers() }.getOrNull()
                                        // This follows the same rule as the first fetch: only an
                                        // online reply replaces the list, and otherwise bad
                                        // connection shows only if the list is still empty.
                                        if (r?.online == true) { servers = r.servers; badConn = false } else badConn = servers.isEmpty()
                                        loading = false
                                    }
                                }
                                .padding(horizontal = 18.dp, vertical = 10.dp),
                        ) { Text(t("retry"), color = c.text1, fontSize = 13.sp) }
                    }
                }
                else -> ordered.forEach { s ->
                    ServerCard(
                        name = s.name,
                        country = s.country,
                        statusText = when {
                            // Only the row in transition shows connecting or disconnecting, chosen
                            // by switchingOn. Other rows show connected only when they are the
                            // active id.
                            busyId == s.id -> if (switchingOn) t("srv_connecting") else t("srv_disconnecting")
                            activeId == s.id -> t("srv_connected")
                            else -> null
                        },
                        on = activeId == s.id,
                        busy = busyId == s.id,
                        anyBusy = busyId != null,
                        onToggle = { toggle(guard, vkActive, scope, { error = it }, { activeId }, { activeId = it }, appCtx, { busyId = it }, { switchingOn = it }, onDisconnect, onConnect, status, s) },
                    )
                }
            }
        }
    }
}

/**
 * The checks run in order: re-entry, cooldown, arbiter, then the one-tunnel lock, then the launch.
 * Reading activeId through getActive gives the value at tap time, not one captured when the card
 * was composed.
 */
private fun toggle(
    guard: SwitchGuard,
    vkActive: Boolean,
    scope: CoroutineScope,
    setError: (String?) -> Unit,
    getActive: () -> Int,
    setActive: (Int) -> Unit,
    appCtx: Context,
    setBusy: (Int?) -> Unit,
    setSwitchingOn: (Boolean) -> Unit,
    onDisconnect: () -> Unit,
    onConnect: (String) -> Unit,
    status: VpnController.VpnStatus,
    s: ExtraServer,
) {
    // Anti double-tap: re-entrancy + cooldown + глобальный арбитр переключений
    if (guard.busy) return
    // Taps during the cooldown are dropped. For example, if a switch ends at t=10000 ms, taps are
    // ignored until 11400 ms.
    if (System.currentTimeMillis() < guard.cooldownUntil) return
    // A switch already running anywhere under the arbiter blocks this tap as well.
    if (TunnelArbiter.isSwitching) return
    setError(null)
    // A tap on the active row turns it off; a tap on any other row means turning that row on.
    val turningOn = getActive() != s.id
    if (turningOn) {
        // Блокировка: при активном туннеле включение другого запрещено
        if (vkActive) {
            diagLog("Блокировка: попытка включить '${s.name}' при активном VK")
            setError(trDefault("srv_busy_vk"))
            return
        }
        // Turning on a second extra server is refused, and the error names the active server in
        // place of %s. Turning off needs none of these checks.
        if (getActive() != 0) {
            diagLog("Блокировка: попытка включить '${s.name}' при активном '${CocosStore.activeServerName}'")
            setError(trDefault("srv_busy_other").replace("%s", CocosStore.activeServerName))
            return
        }
    }
    diagLog(if (turningOn) "Включение доп.сервера '${s.name}'" else "Выключение доп.сервера '${s.name}'")
    // The re-entrancy flag is raised before the launch, so a second tap before the coroutine runs
    // is turned away.
    guard.busy = true
    scope.launch {
        // The busy flags are cleared in finally, so a failed or thrown switch never leaves a row
        // stuck busy.
        setBusy(s.id); setSwitchingOn(turningOn)
        try {
            // АТОМАРНО: через TunnelArbiter.runExclusive
            TunnelArbiter.runExclusive {
                toggleExclusive(turningOn, onDisconnect, appCtx, onConnect, s, status, setActive, setError)
            }
        } catch (e: Throwable) {
            // Any Throwable from the switch or the arbiter shows the generic creation-failure
            // text, because a null code falls to errText's else branch.
            setError(errText(null))
        } finally {
            // Cooldown: после любого перехода (успех/сбой) — короткая пауза против спам-тапа
            guard.cooldownUntil = System.currentTimeMillis() + 1400
            guard.busy = false
            setBusy(null)
        }
    }
}

/** The switch itself, run under the arbiter's lock: [ServersToggleAction]. */
private suspend fun toggleExclusive(
    turningOn: Boolean,
    onDisconnect: () -> Unit,
    ctx: Context,
    onConnect: (String) -> Unit,
    s: ExtraServer,
    status: VpnController.VpnStatus,
    setActive: (Int) -> Unit,
    setError: (String?) -> Unit,
) = ServersToggleAction(turningOn, onDisconnect, ctx, onConnect, s, status, setActive, setError)()

/** Строка VK-сервера в списке: логотип VK (настоящий drawable), тот же переключатель. */
@Composable
private fun VkCard(statusText: String?, on: Boolean, busy: Boolean, anyBusy: Boolean, onToggle: () -> Unit) {
    // This uses the same card layout as ServerCard, but with the VK drawable and label in place of
    // a flag and name.
    val c = LocalCocosColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .clip(CocosShapes.card)
            .background(c.bg1)
            .border(BorderStroke(1.dp, c.border), CocosShapes.card)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Color.Unspecified keeps the drawable's own colors instead of tinting it.
        Icon(
            painterResource(R.drawable.ic_vk_logo),
            contentDescription = null,
            modifier = Modifier.size(26.dp),
            tint = Color.Unspecified,
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(t("vk_server_label"), color = c.text0, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            if (statusText != null) {
                // Neon shows only when the row is on and settled. A row in transition shows its
                // status dimmed.
                Text(statusText, color = if (on && !busy) c.neon else c.text2, fontSize = 12.sp)
            }
        }
        // The switch is enabled when nothing is busy, or when this row is the busy one.
        Switch(on = on, busy = busy, enabled = !anyBusy || busy, onToggle = onToggle)
    }
}

/**
 * One extra-server row: a flag, the name, an optional status line and the shared switch.
 */
@Composable
private fun ServerCard(
    name: String,
    country: String,
    statusText: String?,
    on: Boolean,
    busy: Boolean,
    anyBusy: Boolean,
    onToggle: () -> Unit,
) {
    val c = LocalCocosColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .clip(CocosShapes.card)
            .background(c.bg1)
            .border(BorderStroke(1.dp, c.border), CocosShapes.card)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The flag text comes from GeoCoords.flagEmoji for the server's country value.
        Text(GeoCoords.flagEmoji(country), fontSize = 24.sp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(name, color = c.text0, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            if (statusText != null) {
                Text(
                    statusText,
                    color = if (on && !busy) c.neon else c.text2,
                    fontSize = 12.sp,
                )
            }
        }
        // The busy row stays clickable, but a tap on it reaches toggle, where guard.busy drops it.
        Switch(on = on, busy = busy, enabled = !anyBusy || busy, onToggle = onToggle)
    }
}

/** Кастомный переключатель с круглым бегунком. */
@Composable
private fun Switch(on: Boolean, busy: Boolean, enabled: Boolean, onToggle: () -> Unit) {
    val c = LocalCocosColors.current
    // knob animates between 0 (off) and 1 (on) and drives the thumb position.
    val knob by animateFloatAsState(if (on) 1f else 0f, label = "track")
    val track = if (on) c.accent else c.bg2
    Box(
        modifier = Modifier
            .width(48.dp)
            .height(28.dp)
            .clip(RoundedCornerShape(50))
            .background(track)
            .border(BorderStroke(1.dp, if (on) c.accent else c.border), RoundedCornerShape(50))
            .clickable(enabled = enabled, onClick = onToggle),
        contentAlignment = Alignment.CenterStart,
    ) {
        // The thumb offset is 2 + 20 × knob dp, so the 22dp thumb sits at 2dp when off and at 22dp
        // when on.
        Box(
            modifier = Modifier
                .offset(x = (2 + (20f) * knob).dp)
                .size(22.dp)
                .clip(RoundedCornerShape(50))
                .background(Color.White),
            contentAlignment = Alignment.Center,
        ) {
            // The small spinner shows inside the thumb only on the row in transition.
            if (busy) {
                CircularProgressIndicator(
                    modifier = Modifier.size(13.dp),
                    color = c.accent,
                    strokeWidth = 2.dp,
                )
            }
        }
    }
}

/**
 * An unknown or null code falls to the generic creation-failure text. The default language is used
 * because this runs outside composition.
 */
internal fun errText(code: String?): String {
    val l = defaultLang()
    return when (code) {
        "unauthorized" -> tr(l, "srv_err_login_first")
        "no_subscription", "subscription_expired" -> tr(l, "srv_no_sub")
        else -> tr(l, "srv_err_create")
    }
}

// Перевод вне @Composable (язык по умолчанию)
internal fun trDefault(key: String) = tr(defaultLang(), key)

// Сбой журнала не должен мешать переключению
private fun diagLog(msg: String) {
    // Any Throwable from the log is swallowed, so logging can never stop a switch.
    try {
        DiagLog.log("SRV", msg)
    } catch (e: Throwable) {
    }
}
