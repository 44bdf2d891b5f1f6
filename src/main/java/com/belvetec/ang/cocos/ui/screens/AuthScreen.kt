/*
 * Runs an email sign-in flow: the user enters an email, a four-digit code is requested and then
 * verified, and the returned token and account are stored before onAuthed fires. A QR step hands
 * off to QrLoginPanel instead. AuthScreen keeps all state (step, email, code, busy, error,
 * cooldown) in remembered MutableState, and the private helpers sendCode, verify and resend reach
 * it only through getter and setter lambdas. Each helper checks its input locally, sets busy,
 * launches a network call in the composition's scope, clears busy, then either advances or turns
 * the server's error key into translated text via mapError. A resend cooldown counts down in a
 * LaunchedEffect, and the host's back gesture is wired per step through registerBackToEmail.
 */
package com.belvetec.ang.cocos.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belvetec.ang.R
import com.belvetec.ang.cocos.data.CocosStore
import com.belvetec.ang.cocos.i18n.Lang
import com.belvetec.ang.cocos.i18n.LocalLang
import com.belvetec.ang.cocos.i18n.t
import com.belvetec.ang.cocos.i18n.tr
import com.belvetec.ang.cocos.net.CocosApi
import com.belvetec.ang.cocos.net.requestCode
import com.belvetec.ang.cocos.net.verifyCode
import com.belvetec.ang.cocos.theme.LocalCocosColors
import com.belvetec.ang.cocos.ui.CocosError
import com.belvetec.ang.cocos.ui.CocosGhostButton
import com.belvetec.ang.cocos.ui.CocosInput
import com.belvetec.ang.cocos.ui.CocosPrimaryButton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Used for the email pill in the CODE step, as a 10% alpha background and as the text colour.
 */
private val AuthTeal = Color(0xFF45B59C)

@Composable
fun AuthScreen(
    onAuthed: () -> Unit,
    /**
     * Lets the host route a system back gesture to the email step. On the CODE or QR
     * step AuthScreen registers a lambda that mirrors the in-screen Change Email tap
     * and returns `true`; on the EMAIL step it registers `null`.
     */
    registerBackToEmail: (((() -> Boolean)?) -> Unit) = {},
) {
    val c = LocalCocosColors.current
    val lang = LocalLang.current
    val scope = rememberCoroutineScope()

    // Plain remember, not rememberSaveable, so these values reset if AuthScreen leaves the
    // composition.
    var step by remember { mutableStateOf(Step.EMAIL) }
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var busy  by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Seconds left before a resend is allowed; 0 means resend is available.
    var cooldown by remember { mutableStateOf(0) }

    // Tick the resend-cooldown down once a second while > 0.
    LaunchedEffect(cooldown) {
        // Each decrement changes the key and restarts the effect, so a value of 60 ticks 60 times
        // and then stops at 0. Setting cooldown again mid-count cancels the pending delay and
        // counts from the new value.
        if (cooldown > 0) { delay(1000); cooldown -= 1 }
    }

    // Wire the back handler whenever the step changes. On CODE or QR we supply the
    // mirror-tap-Change-Email action; on EMAIL we supply null.
    DisposableEffect(step) {
        // Mirrors the Change Email button: it resets step, code and error but keeps email, so the
        // address stays in the field. The returned true tells the host the gesture was handled.
        if (step == Step.CODE || step == Step.QR) {
            registerBackToEmail {
                step = Step.EMAIL
                code = ""
                error = null
                true
            }
        } else {
            registerBackToEmail(null)
        }
        // Runs before the effect re-runs for a new step and when the screen leaves, so the host is
        // not left holding a lambda for a step that is gone.
        onDispose { registerBackToEmail(null) }
    }

    // The card owns the full space; if it ever grows, the inner Column scrolls
    // (verticalScroll).
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
        Column(
            modifier = Modifier
                // On landscape / tablet the whole column hugs center at this width; the cap comes
                // before the fill, which would otherwise fix the width to the screen's.
                .widthIn(max = 420.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 36.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Image(
                painter = painterResource(R.drawable.cocos_logo),
                contentDescription = "Cocos VPN",
                modifier = Modifier.size(96.dp),
            )
            Spacer(Modifier.height(14.dp))
            Text(
                t("auth_title"),
                color = c.text0, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                when (step) {
                    Step.QR -> t("qr_login_intro")
                    Step.EMAIL -> t("auth_subtitle_email")
                    Step.CODE -> t("auth_subtitle_code")
                },
                color = c.text2, fontSize = 14.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Spacer(Modifier.height(28.dp))

            when (step) {
                Step.QR -> {
                    // This branch has no Change Email button, so the registered back lambda is how
                    // the user returns to EMAIL from here.
                    QrLoginPanel(onAuthed = onAuthed)
                }
                Step.EMAIL -> {
                    CocosInput(
                        value = email, onValueChange = { email = it },
                        placeholder = t("auth_email_ph"),
                        enabled = !busy,
                        keyboardType = KeyboardType.Email,
                    )
                    Spacer(Modifier.height(12.dp))
                    // The error text and its spacer appear only while error is non-null.
                    error?.let { CocosError(it); Spacer(Modifier.height(12.dp)) }
                    // remember { } on the lambda lets Compose skip rebuilding it whenever
                    // the screen recomposes for unrelated reasons (busy flag toggles,
                    // keystroke on the email field above, etc.). All inputs are read from
                    // the captured MutableState references, so the lambda's body sees
                    // current values whenever it fires.
                    val onSendCode = remember(lang.ordinal, scope) {
                        { sendCode(lang, scope, { error = it }, { email }, { email = it },
                                   { busy = it }, { step = it }, { cooldown = it }) }
                    }
                    // Enabled for any non-blank email while idle; the format and length checks
                    // happen in sendCode. The remember above is keyed on lang so a language change
                    // rebuilds the lambda and later errors use the new language.
                    CocosPrimaryButton(
                        t("auth_send_code"),
                        onClick = onSendCode,
                        enabled = email.isNotBlank() && !busy,
                        loading = busy,
                    )
                    Spacer(Modifier.height(8.dp))
                    // Clears the error first so a stale email error does not reappear when the
                    // user comes back to EMAIL.
                    CocosGhostButton(
                        text = t("auth_qr_login"),
                        onClick = { error = null; step = Step.QR },
                        enabled = !busy,
                    )
                    Spacer(Modifier.height(18.dp))
                    Text(
                        t("auth_terms_note"),
                        color = c.text2.copy(alpha = 0.7f), fontSize = 11.sp, textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                Step.CODE -> {
                    // Email pill — tiny visual hint that the code went to the right address.
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(AuthTeal.copy(alpha = 0.10f))
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                    ) {
                        Text(
                            email,
                            color = AuthTeal, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                    // Keeps only digits and cuts the result to four, so pasting "12-34 5" leaves
                    // "1234".
                    CocosInput(
                        value = code,
                        onValueChange = { code = it.filter { ch -> ch.isDigit() }.take(4) },
                        placeholder = t("auth_code_ph"),
                        enabled = !busy,
                        keyboardType = KeyboardType.NumberPassword,
                        centered = true,
                        fontSize = 22,
                        letterSpacingEm = 0.5f,
                    )
                    Spacer(Modifier.height(12.dp))
                    error?.let { CocosError(it); Spacer(Modifier.height(12.dp)) }
                    // Same `remember` rationale as onSendCode above — without this the
                    // onVerify lambda would be a fresh instance every keystroke and force
                    // the button to refresh on every digit typed.
                    val onVerify = remember(lang.ordinal, scope, onAuthed) {
                        { verify(lang, scope, { error = it }, { code }, { code = it },
                                 { busy = it }, onAuthed, { email }, { step = it }) }
                    }
                    // Enabled only with exactly four digits while idle.
                    CocosPrimaryButton(
                        t("auth_verify"),
                        onClick = onVerify,
                        enabled = code.length == 4 && !busy,
                        loading = busy,
                    )
                    Spacer(Modifier.height(8.dp))
                    // For example, cooldown 42 shows the translated resend label followed by "
                    // (42)".
                    val resendLabel = if (cooldown > 0) "${t("auth_resend")} ($cooldown)" else t("auth_resend")
                    val onResend = remember(scope, lang.ordinal) {
                        { resend(scope, { cooldown }, { cooldown = it }, { busy }, { busy = it },
                                 { error = it }, { email }, { code = it }, lang) }
                    }
                    CocosGhostButton(
                        text = resendLabel,
                        onClick = onResend,
                        enabled = !busy && cooldown <= 0,
                    )
                    Spacer(Modifier.height(6.dp))
                    // Returns to EMAIL without touching cooldown, so a running countdown continues
                    // and still applies if the user comes back to CODE.
                    CocosGhostButton(
                        text = t("auth_change_email"),
                        onClick = { step = Step.EMAIL; code = ""; error = null },
                        enabled = !busy,
                        soft = true,
                    )
                }
            }
        }
    }
}

/**
 * Takes lang explicitly because it runs in coroutines outside composition. Both invalid_code and
 * wrong_code share one message, and null or unknown keys fall through to the network message.
 */
private fun mapError(lang: Lang, err: String?): String = when (err) {
    "invalid_email" -> tr(lang, "auth_err_invalid_email")
    "rate_limit"    -> tr(lang, "auth_err_rate_limit")
    "smtp_failed"   -> tr(lang, "auth_err_smtp")
    "invalid_code"  -> tr(lang, "auth_err_invalid_code")
    "wrong_code"    -> tr(lang, "auth_err_invalid_code")
    "too_many_attempts" -> tr(lang, "auth_err_too_many")
    "code_expired"  -> tr(lang, "auth_err_code_expired")
    else            -> tr(lang, "auth_err_network")
}

// --- Helpers extracted so AuthScreen's button lambdas can be memoized -----------------
//
// Each function takes its dependencies as lambdas / State refs so the AuthScreen
// composable can wrap them in `remember(...)` and only rebuild the button lambda when
// the active language (or scope) changes — not on every keystroke. That keeps the
// CocosPrimaryButton from refreshing on every email/code character.

private fun sendCode(
    lang: Lang,
    scope: kotlinx.coroutines.CoroutineScope,
    setError: (String?) -> Unit,
    getEmail: () -> String,
    setEmail: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
    setStep: (Step) -> Unit,
    setCooldown: (Int) -> Unit,
) {
    // Clears any earlier error so each attempt starts without a stale message.
    setError(null)
    val clean = getEmail().trim().lowercase()
    if (!Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$").matches(clean) || clean.length > 200) {
        setError(tr(lang, "auth_err_invalid_email")); return
    }
    // Disables the input and buttons, and shows the loading state, until the request completes.
    setBusy(true)
    scope.launch {
        val r = CocosApi.requestCode(clean)
        // Cleared before the branch so every outcome, success or failure, re-enables the controls.
        setBusy(false)
        when {
            // On success the field takes the normalised email and a 60-second resend cooldown
            // starts.
            r.ok -> { setEmail(clean); setStep(Step.CODE); setCooldown(60) }
            // A rate limit that carries retryAfter still moves to CODE, using the server's wait as
            // the cooldown and showing the rate-limit message. Without retryAfter it stays on
            // EMAIL and only shows the message.
            r.error == "rate_limit" && r.retryAfter != null -> {
                setEmail(clean); setStep(Step.CODE); setCooldown(r.retryAfter)
                setError(mapError(lang, r.error))
            }
            else -> setError(mapError(lang, r.error))
        }
    }
}

private fun verify(
    lang: Lang,
    scope: kotlinx.coroutines.CoroutineScope,
    setError: (String?) -> Unit,
    getCode: () -> String,
    setCode: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
    onAuthed: () -> Unit,
    getEmail: () -> String,
    setStep: (Step) -> Unit,
) {
    setError(null)
    val c = getCode()
    // Repeats the button's length gate, and the regex also demands digits only, so a non-matching
    // code never reaches the server.
    if (!Regex("^\\d{4}$").matches(c)) {
        setError(tr(lang, "auth_err_invalid_code")); return
    }
    setBusy(true)
    scope.launch {
        // Reads the code again through getCode rather than reusing c. The email is the normalised
        // one that sendCode stored in the field.
        val r = CocosApi.verifyCode(getEmail(), getCode())
        setBusy(false)
        // Success needs ok plus both token and userId. An ok reply missing either one goes to the
        // else branch, where a null error key maps to the network message.
        if (r.ok && r.token != null && r.userId != null) {
            // Token and account are stored before onAuthed runs, so whatever the host shows next
            // can read them.
            CocosStore.token = r.token
            // Falls back to the entered email if the response has none, and stores a missing vless
            // as an empty string.
            CocosStore.saveAccount(
                userId = r.userId,
                email = r.email ?: getEmail(),
                vless = r.vless.orEmpty(),
                expiresAt = r.expiresAt,
            )
            onAuthed()
        } else {
            setError(mapError(lang, r.error))
            // These two errors send the user back to EMAIL with the code cleared to request a new
            // one. Other errors, such as wrong_code, keep the CODE step and the typed digits.
            if (r.error == "too_many_attempts" || r.error == "code_expired") {
                setStep(Step.EMAIL); setCode("")
            }
        }
    }
}

private fun resend(
    scope: kotlinx.coroutines.CoroutineScope,
    getCooldown: () -> Int,
    setCooldown: (Int) -> Unit,
    getBusy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    getEmail: () -> String,
    setCode: (String) -> Unit,
    lang: Lang,
) {
    // Re-checks the button's enabled conditions through the getters, which read the current state
    // even though the lambda is remembered.
    if (getCooldown() > 0 || getBusy()) return
    setError(null); setBusy(true)
    scope.launch {
        // Sends the stored email without validating it again; it is the normalised address that
        // sendCode wrote back.
        val r = CocosApi.requestCode(getEmail())
        setBusy(false)
        // Success restarts the 60-second cooldown and clears the code. On failure the cooldown is
        // set only if the server gave retryAfter; otherwise it stays 0 and resend is available
        // again at once.
        if (r.ok) { setCooldown(60); setCode("") }
        else { setError(mapError(lang, r.error)); r.retryAfter?.let { setCooldown(it) } }
    }
}
