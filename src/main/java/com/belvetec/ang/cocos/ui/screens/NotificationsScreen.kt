/*
 * Shows the stored notifications as a scrollable list of cards, or an empty-state message when
 * there are none. On first composition it marks all stored notifications read and calls onRead.
 * Each card's delete button removes that entry from NotificationsStore, reloads the local list and
 * calls onRead again. The list is held in remembered state seeded from the store, so this screen
 * refreshes it only after a delete made here. Dates come from a Calendar-based formatter that uses
 * a localized "today" label for entries from the current day.
 */
package com.belvetec.ang.cocos.ui.screens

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.belvetec.ang.cocos.data.NotificationsStore
import com.belvetec.ang.cocos.i18n.t
import com.belvetec.ang.cocos.theme.LocalCocosColors

import java.util.Calendar

@Composable
fun NotificationsScreen(onRead: () -> Unit) {
    val c = LocalCocosColors.current
    // remember keeps this first snapshot across recompositions. That is why the delete handler
    // must reassign it for a removal to show.
    var list by remember { mutableStateOf(NotificationsStore.getAll()) }
    // Resolved once per composition and handed to formatDate for every card as a plain string.
    val todayLabel = t("today_at")
    // Keyed on Unit, so it runs once when the screen enters composition, not on later
    // recompositions. It re-reads the store instead of using list, and skips both markAllRead and
    // onRead when nothing is stored.
    LaunchedEffect(Unit) {
        if (NotificationsStore.getAll().isNotEmpty()) {
            NotificationsStore.markAllRead()
            onRead()
        }
    }

    Box(Modifier.fillMaxSize()) {
        // widthIn caps the content at 560dp and TopCenter centres it on wide screens. The scroll
        // state is remembered so the position survives recomposition.
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .navigationBarsPadding()
                .align(Alignment.TopCenter)
                .padding(horizontal = 16.dp)
        ) {
            Text(
                t("notifications_title"),
                color = c.text0, fontWeight = FontWeight.Bold, fontSize = 22.sp,
                modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
            )
            Spacer(Modifier.height(12.dp))

            if (list.isEmpty()) {
                EmptyState()
            } else {
                // A spacer is added only before cards after the first, so n cards get n-1 gaps.
                // For example, three cards get two 12dp spacers.
                list.forEachIndexed { index, n ->
                    if (index > 0) Spacer(Modifier.height(12.dp))
                    // onDelete deletes by id, then reloads the whole list from the store rather
                    // than filtering locally. It then calls onRead so the caller can update its
                    // own state.
                    NotifCard(
                        title = n.title, body = n.body,
                        dateLabel = n.createdAt.formatDate(todayLabel),
                        onDelete = {
                            NotificationsStore.delete(n.id)
                            list = NotificationsStore.getAll()
                            onRead()
                        },
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun EmptyState() {
    val c = LocalCocosColors.current
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 60.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("🔔", fontSize = 56.sp, modifier = Modifier.alpha(0.55f))
        Spacer(Modifier.height(14.dp))
        Text(
            t("no_notifications_title"),
            color = c.text0, fontWeight = FontWeight.SemiBold, fontSize = 16.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            t("no_notifications_desc"),
            color = c.text2, fontSize = 13.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(horizontal = 12.dp),
        )
    }
}

@Composable
private fun NotifCard(title: String, body: String, dateLabel: String, onDelete: () -> Unit) {
    val c = LocalCocosColors.current
    val shape = RoundedCornerShape(16.dp)
    // Modifier order matters here. The shadow comes before clip so it is drawn outside the rounded
    // shape. The clip then bounds the background, and the border reuses the same 16dp shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(10.dp, shape, ambientColor = Color.Black, spotColor = Color.Black)
            .clip(shape)
            .background(c.bg1)
            .border(BorderStroke(1.dp, c.border), shape)
            .padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
            // weight(1f) gives the title whatever width remains and lets it wrap, while the date
            // and delete button keep their natural sizes on the right.
            Text(title, color = c.text0, fontWeight = FontWeight.Bold, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Spacer(Modifier.size(10.dp))
            Text(dateLabel, color = c.text2, fontSize = 11.sp)
            Spacer(Modifier.size(8.dp))
            // The 28dp tap target is clipped to 8dp corners, so the click ripple stays inside the
            // bordered square.
            Box(
                modifier = Modifier
                    .size(28.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .border(BorderStroke(1.dp, c.border), RoundedCornerShape(8.dp))
                    .clickable { onDelete() },
                contentAlignment = Alignment.Center,
            ) { Text("🗑", fontSize = 13.sp, modifier = Modifier.alpha(0.7f)) }
        }
        // A blank body is dropped together with its spacer, so title-only cards stay compact.
        if (body.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(body, color = c.text1, fontSize = 13.sp, lineHeight = 20.sp)
        }
    }
}

/**
 * Formats epoch milliseconds in the default time zone. "Same day" means the same YEAR and
 * DAY_OF_YEAR as now, giving for example "<todayLabel> 09:05". Otherwise it returns "dd.MM, HH:mm"
 * without a year, so 3 March at 14:07 becomes "03.03, 14:07". Any exception yields an empty
 * string.
 */
private fun Long.formatDate(todayLabel: String): String = runCatching {
    val cal = Calendar.getInstance().apply { timeInMillis = this@formatDate }
    val now = Calendar.getInstance()
    // padStart keeps two digits, so hour 9 becomes "09".
    val hh = cal.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0')
    val mm = cal.get(Calendar.MINUTE).toString().padStart(2, '0')
    val sameDay = cal.get(Calendar.YEAR) == now.get(Calendar.YEAR) &&
        cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR)
    if (sameDay) "$todayLabel $hh:$mm" else {
        val dd = cal.get(Calendar.DAY_OF_MONTH).toString().padStart(2, '0')
        // Calendar.MONTH is zero-based, so January's 0 becomes "01".
        val mo = (cal.get(Calendar.MONTH) + 1).toString().padStart(2, '0')
        "$dd.$mo, $hh:$mm"
    }
}.getOrDefault("")
