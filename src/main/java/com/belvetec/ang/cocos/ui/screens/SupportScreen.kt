/*
 * Shows an in-app support chat that polls the server every four seconds, lists messages as bubbles
 * and lets the user send text or a picked image. A polling effect and the send helpers both merge
 * server results into one snapshot-state list, dropping ids already present and sorting by id so
 * the newest message is last. The composable's sending, error and input state is passed to the
 * non-composable helpers as getter and setter lambdas, so they can update the screen from a
 * coroutine. Bubble draws each message, and fmtTime supplies its clock time.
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
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.belvetec.ang.cocos.i18n.t
import com.belvetec.ang.cocos.net.CocosApi
import com.belvetec.ang.cocos.net.supportList
import com.belvetec.ang.cocos.net.supportSend
import com.belvetec.ang.cocos.net.SupportMsg
import com.belvetec.ang.cocos.theme.LocalCocosColors

import java.util.Calendar

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Teal pair used for the user's bubble gradient, the send button gradient and the text cursor.
 */
private val SupTeal = Color(0xFF45B59C)
private val SupTeal2 = Color(0xFF3DAA92)
/**
 * Translucent grey, so admin bubbles tint whatever background the theme draws behind them.
 */
private val SupAdminBg = Color(0x1A7F7F7F)


// in-app support chat; admin replies appear as their own bubbles from
// the other side.
@Composable
fun SupportScreen(onBack: () -> Unit, onPickImage: (((String?) -> Unit) -> Unit)? = null) {
    val c = LocalCocosColors.current
    val scope = rememberCoroutineScope()
    // Snapshot list, so additions and sorting from the poll loop or sendPayload recompose the
    // chat; it is kept unique and ordered by id.
    val messages = remember { mutableStateListOf<SupportMsg>() }
    var input by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf(false) }
    // Starts true so the spinner shows until the first poll attempt finishes, whether it succeeded
    // or failed.
    var loading by remember { mutableStateOf(true) }
    val listState = rememberLazyListState()

    // poll the server every 4s for new messages (admin replies).
    LaunchedEffect(Unit) {
        while (isActive) {
            try {
                // Asks only for messages after the highest known id, or from 0 when the list is
                // empty; with ids 3 and 7 loaded, sinceId is 7.
                val sinceId = messages.maxOfOrNull { it.id } ?: 0
                val fresh = CocosApi.supportList(sinceId)
                if (fresh.isNotEmpty()) {
                    // Drops ids already present, since sendPayload may have added the same
                    // messages; LazyColumn rejects duplicate keys.
                    val known = messages.map { it.id }.toHashSet()
                    messages.addAll(fresh.filter { it.id !in known })
                    // Sorting by id keeps the newest message last, which the auto-scroll effect
                    // below relies on.
                    if (messages.size > 1) messages.sortBy { it.id }
                }
            } catch (_: Throwable) {}
            // Cleared even after a failure, so an unreachable server shows the empty-chat text
            // instead of a spinner that never ends.
            loading = false
            delay(4000)
        }
    }

    // Restarts whenever the message count changes, scrolling to the last, newest item; reordering
    // alone does not retrigger it.
    LaunchedEffect(messages.size) {
        if (messages.isNotEmpty()) {
            // Errors from the scroll animation are ignored.
            try { listState.animateScrollToItem(messages.size - 1) } catch (_: Throwable) {}
        }
    }

    Column(modifier = Modifier.fillMaxSize().navigationBarsPadding().imePadding()) {
        Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp), contentAlignment = Alignment.Center) {
            Text(t("support_title"), color = c.text0, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }

        // the chat list takes the remaining height so the input bar
        // stays at the bottom.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Spinner only on the first load with nothing yet, an empty-state text once loading
            // ends with no messages, otherwise the list.
            when {
                loading && messages.isEmpty() -> {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(color = c.accent, strokeWidth = 3.dp)
                    }
                }
                messages.isEmpty() -> {
                    Box(Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
                        Text(t("support_empty"), color = c.text2, fontSize = 14.sp, textAlign = TextAlign.Center)
                    }
                }
                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(horizontal = 14.dp),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Keying by id keeps each bubble's identity when new messages are inserted
                        // and the list is re-sorted.
                        items(messages, key = { it.id }) { m ->
                            Bubble(m)
                        }
                    }
                }
            }
        }

        // Set by sendPayload when the server rejects a send, and cleared when the next send
        // starts.
        if (error) {
            Text(
                t("support_send_error"),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                color = c.danger,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }

        // input row — image attachment + text + send.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The attach button exists only when the host supplies a picker; the picker calls back
            // with a string or null.
            if (onPickImage != null) {
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(c.bg2)
                        .border(1.dp, c.border, RoundedCornerShape(12.dp))
                        .clickable(enabled = !sending) {
                            if (!sending) {
                                // attach ignores a null or blank result, so cancelling the picker
                                // sends nothing.
                                onPickImage { uri -> attach(uri, scope, { sending }, { sending = it }, { error = it }, messages, { input = it }) }
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) { Text("📎", fontSize = 18.sp) }
                Spacer(Modifier.size(8.dp))
            }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(14.dp))
                    .background(c.bg2)
                    .border(1.dp, c.border, RoundedCornerShape(14.dp))
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The placeholder is drawn by the decoration box underneath the inner field and
                // only while the input is empty.
                BasicTextField(
                    value = input,
                    onValueChange = { input = it },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = TextStyle(color = c.text0, fontSize = 14.sp),
                    cursorBrush = SolidColor(SupTeal),
                    decorationBox = { inner ->
                        if (input.isEmpty()) {
                            Text(t("support_placeholder"), color = c.text2, fontSize = 14.sp)
                        }
                        inner()
                    },
                )
            }
            Spacer(Modifier.size(8.dp))
            // Send button: gradient and enabled only when the input has non-blank text and no send
            // is in progress.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (input.isBlank()) SolidColor(c.bg2) else Brush.linearGradient(listOf(SupTeal, SupTeal2)))
                    .clickable(enabled = input.isNotBlank() && !sending) {
                        // Passes the untrimmed input; send trims it before posting.
                        send(input, scope, { sending }, { sending = it }, { error = it }, messages, { input = it })
                    },
                contentAlignment = Alignment.Center,
            ) {
                // While a send is running the arrow becomes a small spinner.
                if (sending) CircularProgressIndicator(color = Color.White, strokeWidth = 2.dp, modifier = Modifier.size(20.dp))
                else Text("➤", color = if (input.isBlank()) c.text2 else Color.White, fontSize = 17.sp)
            }
        }
    }
}

/**
 * Text send: trims the input and posts with an empty image, so "  hi " is sent as "hi".
 */
private fun send(
    input: String,
    scope: kotlinx.coroutines.CoroutineScope,
    isSending: () -> Boolean,
    setSending: (Boolean) -> Unit,
    setError: (Boolean) -> Unit,
    messages: MutableList<SupportMsg>,
    setInput: (String) -> Unit,
) = sendPayload(scope, isSending, setSending, setError, messages, setInput, input.trim(), "")

// send an image attachment (data-URL). Body can be empty.
private fun attach(
    dataUrl: String?,
    scope: kotlinx.coroutines.CoroutineScope,
    isSending: () -> Boolean,
    setSending: (Boolean) -> Unit,
    setError: (Boolean) -> Unit,
    messages: MutableList<SupportMsg>,
    setInput: (String) -> Unit,
) {
    // A null or blank picker result is dropped without touching any state.
    if (!dataUrl.isNullOrBlank()) sendPayload(scope, isSending, setSending, setError, messages, setInput, "", dataUrl)
}

/**
 * Common path for text and image sends: posts one message, then refetches the whole conversation
 * and merges it into the list.
 */
private fun sendPayload(
    scope: kotlinx.coroutines.CoroutineScope,
    isSending: () -> Boolean,
    setSending: (Boolean) -> Unit,
    setError: (Boolean) -> Unit,
    messages: MutableList<SupportMsg>,
    setInput: (String) -> Unit,
    text: String,
    image: String,
) {
    // Nothing to send when both parts are empty, and a second send is refused while one is already
    // in flight.
    if ((text.isEmpty() && image.isEmpty()) || isSending()) return
    // Flags are set before the coroutine launches, so a second tap before it runs already sees
    // isSending as true.
    setSending(true); setError(false)
    scope.launch {
        val ok = CocosApi.supportSend(text, image)
        // Sending is cleared before the result is checked, so the button re-enables on both
        // success and failure.
        setSending(false)
        // On failure the input is kept, so the user can retry the same text.
        if (!ok) { setError(true); return@launch }
        // Only a text send clears the field; an image send leaves any draft in place.
        if (text.isNotEmpty()) setInput("")
        try {
            // Fetches from id 0, the full conversation, and merges it with the same id dedupe and
            // sort as the poll loop; failures here are ignored because the next poll will catch
            // up.
            val fresh = CocosApi.supportList(0)
            val known = messages.map { it.id }.toHashSet()
            messages.addAll(fresh.filter { it.id !in known })
            if (messages.size > 1) messages.sortBy { it.id }
        } catch (_: Throwable) { }
    }
}

@Composable
private fun Bubble(m: SupportMsg) {
    val c = LocalCocosColors.current
    // Only sender "user" is drawn on the right; every other sender, such as an admin, is drawn on
    // the left.
    val mine = m.sender == "user"
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The bottom corner on the sender's side is tightened to 4dp, giving the bubble a tail
        // toward its owner.
        val shape = RoundedCornerShape(
            topStart = 16.dp, topEnd = 16.dp,
            bottomStart = if (mine) 16.dp else 4.dp,
            bottomEnd = if (mine) 4.dp else 16.dp,
        )
        val hasImage = !m.imageUrl.isNullOrBlank()
        // Treats a blank body or the literal text "null", in any letter case, as no body.
        val body = m.body?.takeIf { it.isNotBlank() && !it.equals("null", true) }
        val hasBody = body != null
        val background = if (mine) Brush.linearGradient(listOf(SupTeal, SupTeal2))
                         else SolidColor(SupAdminBg)
        Column(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .clip(shape)
                .background(background)
                .padding(if (hasImage && !hasBody) 4.dp else 0.dp),
        ) {
            if (hasImage) {
                AsyncImage(
                    model = m.imageUrl,
                    contentDescription = null,
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier.widthIn(max = 240.dp).clip(RoundedCornerShape(10.dp)),
                )
            }
            if (hasBody) {
                Column(modifier = Modifier.padding(horizontal = 13.dp, vertical = 9.dp)) {
                    Text(body ?: "", color = if (mine) Color.White else c.text1, fontSize = 14.sp, lineHeight = 19.sp)
                    // The time is shown only under text, so image-only bubbles carry no timestamp.
                    val ts = fmtTime(m.createdAt)
                    if (ts.isNotEmpty()) {
                        Text(
                            ts,
                            modifier = Modifier.align(Alignment.End).padding(top = 3.dp),
                            color = if (mine) Color.White.copy(alpha = 0.7f) else c.text2,
                            fontSize = 10.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Formats epoch milliseconds as a 24-hour HH:mm string in the device's default time zone, for
 * example 9:05 as "09:05"; zero or negative values and any failure give an empty string, which
 * hides the timestamp.
 */
private fun fmtTime(ts: Long): String {
    if (ts <= 0) return ""
    return try {
        val cal = Calendar.getInstance().apply { timeInMillis = ts }
        val hh = cal.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0')
        val mm = cal.get(Calendar.MINUTE).toString().padStart(2, '0')
        "$hh:$mm"
    } catch (_: Throwable) { "" }
}
