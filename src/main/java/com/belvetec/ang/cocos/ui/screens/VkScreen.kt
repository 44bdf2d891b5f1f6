/*
 * Renders a scrollable form where the user types or pastes a link, and passes the trimmed link to
 * the caller's onConnect after saving it to CocosStore.vkLink. The local draft starts from the
 * stored link. Typing, pasting and clearing each update the draft and remove any error message.
 * The status passed in sets the main button's label and whether it is disabled and showing a
 * loading indicator. SecondaryBtn draws the paste and clear buttons in a shared rounded style.
 */
package com.belvetec.ang.cocos.ui.screens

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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R
import com.belvetec.ang.cocos.data.CocosStore
import com.belvetec.ang.cocos.i18n.t
import com.belvetec.ang.cocos.theme.CocosShapes
import com.belvetec.ang.cocos.theme.LocalCocosColors
import com.belvetec.ang.cocos.ui.CocosInput
import com.belvetec.ang.cocos.ui.CocosPrimaryButton
import com.belvetec.ang.cocos.vpn.VkController

@Composable
fun VkScreen(
    status: VkController.VkStatus,
    onConnect: (String) -> Unit,
) {
    val C = LocalCocosColors.current
    val clipboard = LocalClipboardManager.current
    // remember keeps the draft across recompositions, and the stored link is read only when the
    // screen first enters composition, so later writes to CocosStore.vkLink from elsewhere do not
    // refresh the field while it stays shown.
    var link by remember { mutableStateOf(CocosStore.vkLink) }
    // A null value means no message is shown; it is set only when the user tries to connect with
    // an empty link, and any edit, paste or clear resets it.
    var error by remember { mutableStateOf<String?>(null) }
    val connecting = status.state == VkController.State.CONNECTING
    val connected = status.state == VkController.State.CONNECTED
    // The message is resolved during composition, so the click handler can assign the ready string
    // without calling t itself.
    val errBadLink = t("vk_err_bad_link")

    Box(modifier = Modifier.fillMaxSize()) {
        // widthIn caps the column at 560dp and align keeps it centred on wide screens; imePadding
        // leaves the input and buttons reachable by scrolling while the keyboard is open.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .imePadding()
                .widthIn(max = 560.dp)
                .align(Alignment.TopCenter)
                .padding(horizontal = 16.dp),
        ) {
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Color.Unspecified keeps the drawable's own colours instead of tinting it.
                Icon(
                    painter = painterResource(R.drawable.ic_vk_logo),
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = Color.Unspecified,
                )
                Spacer(Modifier.size(10.dp))
                Text(t("vk_server_label"), color = C.text0, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(CocosShapes.card)
                    .background(C.bg1)
                    .border(1.dp, C.border, CocosShapes.card)
                    .padding(14.dp),
            ) {
                Text(t("vk_instruction"), color = C.text2, fontSize = 13.sp)
            }
            Spacer(Modifier.height(16.dp))

            // Typing replaces only the draft and clears the error; the link is stored only on
            // connect or clear.
            CocosInput(
                value = link, onValueChange = { link = it; error = null },
                placeholder = t("vk_link_ph"),
            )
            Spacer(Modifier.height(10.dp))
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                SecondaryBtn(
                    icon = { Icon(Icons.Outlined.ContentPaste, null, Modifier.size(18.dp), tint = C.text1) },
                    text = t("vk_paste"),
                    modifier = Modifier.weight(1f),
                    onClick = {
                        val fromClip = clipboard.getText()?.text?.trim() ?: ""
                        if (fromClip.isNotEmpty()) { link = fromClip; error = null }
                    },
                )
                SecondaryBtn(
                    icon = { Icon(Icons.Outlined.DeleteOutline, null, Modifier.size(18.dp), tint = C.danger) },
                    text = t("vk_clear"),
                    modifier = Modifier.weight(1f),
                    onClick = { link = ""; CocosStore.vkLink = ""; error = null },
                )
            }
            Spacer(Modifier.height(16.dp))

            // The 8dp bottom padding plus the 4dp spacer put 12dp between the message and the main
            // button.
            error?.let {
                Text(it, modifier = Modifier.padding(bottom = 8.dp), color = C.danger, fontSize = 12.sp)
                Spacer(Modifier.height(4.dp))
            }

            // CONNECTED is checked before CONNECTING, and every other state shows the connect
            // label.
            val mainText = when {
                connected -> t("srv_connected")
                connecting -> t("srv_connecting")
                else -> t("vk_connect")
            }
            // Trimming makes a whitespace-only link count as empty, which shows the bad-link error
            // and skips onConnect. Otherwise the trimmed link is saved before onConnect runs, so
            // the store keeps it even if connecting fails. The button is disabled only while
            // connecting, so pressing it again when connected calls onConnect again.
            CocosPrimaryButton(
                text = mainText,
                onClick = {
                    val v = link.trim()
                    if (v.isEmpty()) { error = errBadLink; return@CocosPrimaryButton }
                    CocosStore.vkLink = v
                    onConnect(v)
                },
                enabled = !connecting,
                loading = connecting,
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun SecondaryBtn(
    icon: @Composable () -> Unit,
    text: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val C = LocalCocosColors.current
    // The caller's modifier comes first so a weight set by the parent Row applies. Clipping before
    // background makes the fill follow the 12dp corners, and clickable after the clip keeps the
    // ripple inside that shape.
    androidx.compose.foundation.layout.Row(
        modifier = modifier
            .clip(androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
            .background(C.bg2)
            .border(1.dp, C.border, androidx.compose.foundation.shape.RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon slot is drawn before an 8dp gap and the label, and the pair is centred
        // horizontally in the button.
        icon()
        Spacer(Modifier.size(8.dp))
        Text(text, color = C.text1, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}
