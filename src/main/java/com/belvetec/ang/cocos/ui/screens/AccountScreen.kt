/*
 * Builds the account screen from local Compose state: prices, the support unread count, the typed
 * day count, a busy flag and one status message. Prices and the unread count are fetched once on
 * entry, and a failed fetch keeps the defaults. Both pay buttons call pay, and the device card
 * calls linkDevice. Each of these reports its progress only by setting message, which shows below
 * the buttons. Row2 and Card are layout helpers placed straight into the screen's Column.
 */
package com.belvetec.ang.cocos.ui.screens

import android.content.Intent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.cocos.data.CocosStore
import com.belvetec.ang.cocos.i18n.LocalLang
import com.belvetec.ang.cocos.i18n.daysWord
import com.belvetec.ang.cocos.i18n.t
import com.belvetec.ang.cocos.i18n.tr
import com.belvetec.ang.cocos.net.CocosApi
import com.belvetec.ang.cocos.net.PricesResult
import com.belvetec.ang.cocos.net.createExtendPayment
import com.belvetec.ang.cocos.net.qrApprove
import com.belvetec.ang.cocos.net.supportUnread
import com.belvetec.ang.cocos.theme.CocosShapes
import com.belvetec.ang.cocos.theme.LocalCocosColors
import com.belvetec.ang.cocos.ui.CocosGhostButton
import com.belvetec.ang.cocos.ui.CocosInput
import com.belvetec.ang.cocos.ui.CocosPrimaryButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The account: e-mail and days left, prices with buy/extend (payment page, then checkPayment),
 * linking another device by scanning its QR, support with its unread count, and sharing the app.
 */
@Composable
fun AccountScreen(
    subDays: Int?,
    onBack: () -> Unit,
    onScan: ((String?) -> Unit) -> Unit,
    onOpenUrl: (String) -> Unit,
    onSupport: () -> Unit,
) {
    val c = LocalCocosColors.current
    val lang = LocalLang.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts from the default PricesResult, so the hint and year button have values before the
    // fetch and after it fails.
    var prices by remember { mutableStateOf(PricesResult()) }
    var unread by remember { mutableStateOf(0) }
    var days by remember { mutableStateOf("") }
    // Set only while createExtendPayment runs; it disables the input and both pay buttons. It is
    // cleared before polling starts, so another payment can be started while an order is still
    // being checked.
    var busy by remember { mutableStateOf(false) }
    // Null hides the message line.
    var message by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs each time the screen enters composition and is cancelled when the
    // screen leaves.
    LaunchedEffect(Unit) {
        prices = runCatching { CocosApi.fetchPrices() }.getOrDefault(prices)
        unread = runCatching { CocosApi.supportUnread() }.getOrDefault(0)
    }

    fun pay(n: Int) {
        // An empty or unparsable field reaches here as 0 and is rejected. The input allows three
        // digits, so 400 can be typed but is refused here.
        if (n !in 1..365) { message = tr(lang, "acc_pick_days"); return }
        busy = true; message = tr(lang, "acc_opening")
        scope.launch {
            val res = runCatching { CocosApi.createExtendPayment(n) }.getOrNull()
            busy = false
            val url = res?.paymentUrl
            val orderId = res?.orderId
            // A thrown exception also gives a null res. Any missing URL or order id counts as
            // failure.
            if (res?.ok != true || url == null || orderId == null) { message = tr(lang, "acc_pay_failed"); return@launch }
            onOpenUrl(url)
            message = tr(lang, "acc_payment_pending")
            // The order is checked every 3 s for a minute while this screen stays open.
            repeat(20) {
                delay(3000)
                // A failed or null check skips only this round. If all 20 rounds pass with no
                // result, the pending message stays.
                val check = runCatching { CocosApi.checkPayment(orderId) }.getOrNull() ?: return@repeat
                // Any status other than activated or canceled keeps polling.
                when {
                    check.ok && check.activated -> { message = tr(lang, "acc_payment_ok"); return@launch }
                    check.status == "canceled" -> { message = tr(lang, "acc_payment_fail"); return@launch }
                }
            }
        }
    }

    fun linkDevice() {
        message = tr(lang, "acc_opening_cam")
        // A null raw value means the scan was cancelled or the scanner could not start, so the
        // message is cleared.
        onScan { raw ->
            if (raw == null) { message = null; return@onScan }
            val code = CocosApi.parseScannedCode(raw)
            // Only a code that came wrapped as a Cocos VPN QR is sent for approval.
            if (code.isBlank() || code == raw.trim()) { message = tr(lang, "acc_qr_invalid"); return@onScan }
            scope.launch {
                val r = runCatching { CocosApi.qrApprove(code) }.getOrNull()
                // Checked in order: ok first, then the device limit, then known error strings. A
                // thrown call gives null and falls through to acc_link_failed.
                message = tr(lang, when {
                    r?.ok == true -> "acc_device_linked"
                    r?.limitReached == true -> "acc_device_limit"
                    r?.error == "expired" -> "acc_code_expired"
                    r?.error == "used" -> "acc_code_used"
                    r?.error == "not_found" -> "acc_code_notfound"
                    else -> "acc_link_failed"
                })
            }
        }
    }

    Column(
        Modifier.fillMaxSize().navigationBarsPadding().verticalScroll(rememberScrollState())
            .widthIn(max = 560.dp).padding(horizontal = 16.dp),
    ) {
        Text(t("acc_title"), color = c.text0, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 14.dp, bottom = 12.dp))
        Row2(t("acc_email_label"), CocosStore.email)
        // A null subDays means no subscription, and 0 or less means expired. A positive count adds
        // the plural word, plus the expiry date when expiresAt is above 0, read as epoch
        // milliseconds.
        val sub = when {
            subDays == null -> t("acc_no_subscription")
            subDays <= 0 -> t("days_expired")
            else -> "$subDays ${daysWord(subDays, lang)}" + (CocosStore.expiresAt.takeIf { it > 0 }?.let {
                " · ${t("acc_expires_at")} " + SimpleDateFormat("dd.MM.yyyy", Locale.US).format(Date(it))
            } ?: "")
        }
        Row2(t("acc_subscription_label"), sub)
        Text(t("acc_unlimited_traffic"), color = c.text2, fontSize = 12.sp, modifier = Modifier.padding(vertical = 8.dp))

        // A null subDays counts as 0, so the heading offers to buy instead of extend.
        Text(t(if ((subDays ?: 0) > 0) "acc_extend_subscription" else "acc_buy_subscription"),
            color = c.text0, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, modifier = Modifier.padding(top = 8.dp, bottom = 8.dp))
        // Non-digits are dropped and at most three digits are kept, so typing "1a234" leaves
        // "123".
        CocosInput(
            value = days,
            onValueChange = { v -> days = v.filter { it.isDigit() }.take(3) },
            placeholder = t("acc_enter_days"),
            enabled = !busy,
            keyboardType = KeyboardType.Number,
        )
        // The price hint is the day count times perDayRub; 30 days at 10 per day shows 300. A
        // blank field shows no hint.
        days.toIntOrNull()?.let { n ->
            Text("$n ${t("acc_days_hint")}${n * prices.perDayRub} ₽", color = c.text2, fontSize = 12.sp,
                modifier = Modifier.padding(top = 6.dp))
        }
        Spacer(Modifier.height(10.dp))
        CocosPrimaryButton(t("acc_pay"), onClick = { pay(days.toIntOrNull() ?: 0) }, enabled = !busy, loading = busy)
        Spacer(Modifier.height(8.dp))
        CocosGhostButton("${t("acc_buy_year")} · ${prices.yearRub} ₽", onClick = { pay(365) }, enabled = !busy)
        message?.let { Text(it, color = c.text1, fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp)) }

        Spacer(Modifier.height(12.dp))
        Card(t("acc_connect_device"), null) { linkDevice() }
        // The unread count is appended only when above 0.
        Card(t("support_label"), if (unread > 0) "${t("support_sub_new")} $unread" else t("support_sub"), onSupport)
        Card(t("share_app"), t("share_app_sub")) {
            // The share text uses the current language. A failed launch, such as no app to receive
            // it, is ignored.
            val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, tr(lang, "share_text"))
            runCatching { ctx.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Two Texts with no container of their own, so they stack in the caller's Column.
 */
@Composable
private fun Row2(label: String, value: String) {
    val c = LocalCocosColors.current
    Text(label, color = c.text2, fontSize = 12.sp)
    Text(value, color = c.text0, fontSize = 15.sp, modifier = Modifier.padding(bottom = 10.dp))
}

/**
 * The whole card is clickable. Clip comes before background so the fill follows the rounded shape,
 * and the border uses the same shape. A null sub draws no second line.
 */
@Composable
private fun Card(title: String, sub: String?, onClick: () -> Unit) {
    val c = LocalCocosColors.current
    Column(
        Modifier.fillMaxWidth().padding(top = 10.dp).clip(CocosShapes.card).background(c.bg1)
            .border(BorderStroke(1.dp, c.border), CocosShapes.card).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Text(title, color = c.text0, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        sub?.let { Text(it, color = c.text2, fontSize = 12.sp) }
    }
}
