/*
 * Shows a login QR code and waits for another device to approve it, then saves the returned
 * session and hands control back through a callback. A suspend helper requests a code from the
 * server and renders it to a bitmap. A launched effect runs that helper and then polls the server
 * in a loop. Both write to shared Compose state: phase, bitmap and code. The layout reads that
 * state to choose between the QR image, a spinner or an error with a retry button. Retry bumps a
 * key, which cancels the running loop and starts a fresh one.
 */
package com.belvetec.ang.cocos.ui.screens

import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.cocos.data.CocosStore
import com.belvetec.ang.cocos.i18n.LocalLang
import com.belvetec.ang.cocos.i18n.t
import com.belvetec.ang.cocos.i18n.tr
import com.belvetec.ang.cocos.net.CocosApi
import com.belvetec.ang.cocos.net.qrCreate
import com.belvetec.ang.cocos.net.qrPoll
import com.belvetec.ang.cocos.theme.LocalCocosColors
import com.belvetec.ang.cocos.ui.CocosGhostButton
import com.belvetec.ang.util.QRCodeDecoder
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Logs in by scanning a QR code.
 *
 * Flow:
 *   1. [CocosApi.qrCreate] mints a code for this device.
 *   2. We render a QR of [CocosApi.qrPayload] for that code.
 *   3. We poll [CocosApi.qrPoll] every 2.5 s; on `approved` we store the returned token
 *      + account fields, then call [onAuthed].
 *   4. On expiry we mint a fresh code and reset the QR automatically.
 */
@Composable
fun QrLoginPanel(
    onAuthed: () -> Unit,
) {
    val c = LocalCocosColors.current
    val lang = LocalLang.current

    // Translation keys of the numbered steps shown under the QR.
    val steps = listOf("qr_step_1", "qr_step_2", "qr_step_3")

    // "loading" | "ready" | "error".
    var phase by remember { mutableStateOf("loading") }
    var qrBitmap by remember { mutableStateOf<ImageBitmap?>(null) }
    var code by remember { mutableStateOf("") }
    // Only used as the LaunchedEffect key, so each increment cancels the current polling coroutine
    // and runs a fresh mint-and-poll cycle.
    var reloadKey by remember { mutableStateOf(0) }

    // Resets to the loading state first, so the spinner shows while the request is in flight. On
    // success it sets code before phase becomes "ready".
    suspend fun newCode() {
        phase = "loading"
        qrBitmap = null
        // The trim drops the joining space when one part is empty; for example, an empty
        // manufacturer and model "X" give " X", which becomes "X".
        val deviceDisplayName = (Build.MANUFACTURER + " " + Build.MODEL).trim()
        val r = CocosApi.qrCreate(deviceDisplayName)
        val newCode = r.code
        if (!r.ok || newCode == null) {
            phase = "error"
            return
        }
        code = newCode
        // Any exception while building the QR becomes null, so phase can be "ready" with no
        // bitmap; the box then keeps showing the spinner.
        val bmp = runCatching {
            QRCodeDecoder.createQRCode(CocosApi.qrPayload(newCode), 480)
        }.getOrNull()
        qrBitmap = bmp?.asImageBitmap()
        phase = "ready"
    }

    // Mint a code and poll for approval; remint on expiry; stop on success or view dispose.
    LaunchedEffect(reloadKey) {
        newCode()
        // isActive turns false when the effect is cancelled by a key change or by leaving
        // composition, which ends the loop.
        while (isActive) {
            delay(2500)
            // Takes a snapshot of code before the network call, because newCode() can replace it
            // during the same iteration.
            val cur = code
            // Code stays blank when no mint has ever succeeded, so the loop only waits and never
            // polls.
            if (cur.isBlank()) continue
            val p = CocosApi.qrPoll(cur)
            // All three fields are required. An "approved" reply without a token or user id falls
            // through and is treated as still waiting.
            if (p.status == "approved" && p.token != null && p.userId != null) {
                CocosStore.token = p.token
                // A missing email or vless is stored as an empty string, while expiresAt is passed
                // through as received.
                CocosStore.saveAccount(p.userId, p.email ?: "", p.vless ?: "", p.expiresAt)
                onAuthed()
                // Stops polling after success, so onAuthed is invoked at most once per cycle.
                break
            } else if (p.status == "expired") {
                newCode()
            }
            // Any other status → keep waiting (loop continues)
        }
    }

    Column(
        Modifier
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // QR box — 220dp square white card.
        Box(
            Modifier
                .size(220.dp)
                .shadow(16.dp, RoundedCornerShape(18.dp))
                .clip(RoundedCornerShape(18.dp))
                .background(Color.White)
                .padding(12.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The order of the branches matters: "ready" without a bitmap and "loading" both fall
            // through to the spinner.
            when {
                phase == "ready" && qrBitmap != null -> {
                    // The !! is needed because a delegated state property cannot be smart-cast,
                    // even right after the null check.
                    Image(
                        bitmap = qrBitmap!!,
                        contentDescription = "QR",
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.Fit,
                    )
                }
                phase == "error" -> {
                    // Show the current code, or a dash if there is none.
                    Text(
                        text = if (code.isBlank()) "—" else code,
                        color = Color(0xFF11141B),
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                else -> {
                    CircularProgressIndicator(color = c.accent, strokeWidth = 3.dp)
                }
            }
        }

        Spacer(Modifier.height(18.dp))

        // The index starts at zero, so the badge shows i + 1 and "qr_step_1" is labelled 1.
        steps.forEachIndexed { i, key ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 5.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Numbered badge.
                Box(
                    Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(c.accent),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        "${i + 1}",
                        color = Color.White,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                Spacer(Modifier.width(10.dp))
                Text(
                    tr(lang, key),
                    color = c.text1,
                    fontSize = 13.5.sp,
                )
            }
        }

        if (phase == "error") {
            Spacer(Modifier.height(12.dp))
            // Incrementing reloadKey restarts the LaunchedEffect, which calls newCode() again and
            // resumes polling.
            CocosGhostButton(t("retry"), onClick = { reloadKey++ })
        }
    }
}
