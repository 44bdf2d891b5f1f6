package com.belvetec.ang.cocos.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.cocos.i18n.LocalLang
import com.belvetec.ang.cocos.i18n.t
import com.belvetec.ang.cocos.i18n.tr
import com.belvetec.ang.cocos.theme.LocalCocosColors
import com.belvetec.ang.cocos.ui.CocosGhostButton
import com.belvetec.ang.handler.DiagLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The diagnostics log (DiagLog): read, copy, share and clear. */
@Composable
fun LogsScreen() {
    val c = LocalCocosColors.current
    val lang = LocalLang.current
    val ctx = LocalContext.current
    var text by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableStateOf(0) }
    LaunchedEffect(reload) { text = withContext(Dispatchers.IO) { DiagLog.readAll() } }

    Column(Modifier.fillMaxSize().navigationBarsPadding().padding(horizontal = 16.dp)) {
        Text(t("logs_title"), color = c.text0, fontSize = 22.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 14.dp, bottom = 10.dp))
        Row(Modifier.fillMaxWidth()) {
            CocosGhostButton(t("logs_copy"), onClick = {
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("logs", text.orEmpty()))
                Toast.makeText(ctx, tr(lang, "logs_copied"), Toast.LENGTH_SHORT).show()
            }, modifier = Modifier.weight(1f))
            Spacer(Modifier.size(8.dp))
            CocosGhostButton(t("logs_share"), onClick = {
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text.orEmpty())
                runCatching { ctx.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            }, modifier = Modifier.weight(1f))
            Spacer(Modifier.size(8.dp))
            CocosGhostButton(t("logs_clear"), onClick = { DiagLog.clear(); reload++ }, modifier = Modifier.weight(1f))
        }
        val body = text
        Text(
            if (body != null && body.isBlank()) t("logs_empty") else body.orEmpty(),
            color = c.text1, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(vertical = 10.dp),
        )
    }
}
