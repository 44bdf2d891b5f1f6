/*
 * Shows a searchable list of installed apps and lets the user pick which of them are routed
 * through the VPN. RoutingScreen loads the apps through AppsRepo on the IO dispatcher and seeds
 * the selection from AppsRepo.vpnApps. It then filters and sorts the list and draws one AppRow per
 * app. A tap calls routingScreenToggle, which flips the entry in the shared selection map, saves
 * the full key set, and restarts an 800 ms reconnect timer when the screen was opened while
 * connected. The selection map and reconnect job holder live in RoutingScreen and are passed into
 * the toggle, so they persist across recompositions.
 */
package com.belvetec.ang.cocos.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.cocos.i18n.LocalLang
import com.belvetec.ang.cocos.i18n.t
import com.belvetec.ang.cocos.theme.LocalCocosColors
import com.belvetec.ang.cocos.vpn.AppsRepo
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Per-app routing selection with search. The applications list is read
 * off-main in an IO coroutine so the first frame doesn't hang. On toggle,
 * the selection is saved and, when the VPN was connected, an 800ms reconnect
 * timer is scheduled that fires the provided `onReconnect` callback.
 */
@Composable
fun RoutingScreen(
    onBack: () -> Unit,
    onReconnect: () -> Unit,
    wasConnected: Boolean,
) {
    val c = LocalCocosColors.current
    val lang = LocalLang.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    var loading by remember { mutableStateOf(true) }
    val apps = remember { mutableStateListOf<AppsRepo.AppInfo>() }
    // Holds only selected packages, each mapped to true; deselecting removes the key rather than
    // storing false, so selected.size is the chosen count and the keys can be saved directly.
    val selected = remember { mutableStateMapOf<String, Boolean>() }
    var query by remember { mutableStateOf("") }
    // Keeps the pending reconnect job across recompositions so the next toggle can cancel it.
    val reconnectJob = remember { mutableStateOf<Job?>(null) }

    // Load app inventory off-main (scanning installed applications can block).
    LaunchedEffect(Unit) {
        // Only the scan runs on IO; the snapshot-state updates below run after withContext
        // returns, back in the effect's own context.
        val list = withContext(Dispatchers.IO) { AppsRepo.listApps(ctx) }
        val vpn = AppsRepo.vpnApps
        apps.clear()
        apps.addAll(list)
        // Saved packages enter the map even if they are not among the listed apps, so they count
        // toward selected.size and stay in every later save.
        vpn.forEach { selected[it] = true }
        // Cleared only after both the list and the selection are filled, so the spinner covers the
        // whole load.
        loading = false
    }

    DisposableEffect(Unit) {
        onDispose { }
    }

    // Binds this screen's state to the shared toggle helper so rows only need the package name.
    fun toggle(pkg: String) = routingScreenToggle(selected, wasConnected, scope, reconnectJob, onReconnect, pkg)

    // Keyed on sizes rather than contents; each toggle adds or removes exactly one key, so
    // selected.size changes and the sort reruns. The result puts selected apps first (descending
    // on a Boolean puts true first), then sorts by lowercased label.
    val filtered = remember(query, apps.size, selected.size) {
        // Trimmed and lowercased, so a query of " MAP " matches a label "Maps" or a package
        // containing "map".
        val q = query.trim().lowercase()
        val base = if (q.isEmpty()) apps.toList() else {
            apps.filter {
                it.label.lowercase().contains(q) || it.pkg.lowercase().contains(q)
            }
        }
        // Selected apps first, then alphabetical by label.
        base.sortedWith(
            compareByDescending<AppsRepo.AppInfo> { it.pkg in selected }
                .thenBy { it.label.lowercase() }
        )
    }

    Column(
        Modifier
            .fillMaxSize()
            .navigationBarsPadding()
            .wrapContentWidth()
            .widthIn(max = 640.dp)
    ) {
        // Header
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                t("routing_title"),
                color = c.text0,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        // Hint
        Column(Modifier.padding(horizontal = 16.dp)) {
            Text(
                t("routing_desc"),
                color = c.text2,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )
            Spacer(Modifier.height(12.dp))
            // Search field
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(c.bg2)
                    .border(BorderStroke(1.dp, c.border), RoundedCornerShape(10.dp))
                    .padding(horizontal = 14.dp, vertical = 12.dp)
            ) {
                // The decorationBox shows the placeholder only while the query is empty, and it
                // always calls inner() so the editable text and cursor still render.
                BasicTextField(
                    value = query,
                    onValueChange = { query = it },
                    singleLine = true,
                    cursorBrush = SolidColor(c.accent),
                    textStyle = TextStyle(color = c.text0, fontSize = 14.sp),
                    modifier = Modifier.fillMaxWidth(),
                    decorationBox = { inner ->
                        if (query.isEmpty()) {
                            Text(t("search_app"), color = c.text2, fontSize = 14.sp)
                        }
                        inner()
                    },
                )
            }
            Spacer(Modifier.height(8.dp))
            // Shows something like "3/120"; the left number can include saved packages that are
            // not in the listed apps.
            Text(
                "${t("selected_label")} ${selected.size}/${apps.size}",
                modifier = Modifier.fillMaxWidth().padding(end = 4.dp),
                color = c.text2, fontSize = 12.sp,
                textAlign = TextAlign.End,
            )
        }

        Spacer(Modifier.height(8.dp))

        // loading is checked first so the empty list during loading shows the spinner, not
        // "nothing found".
        when {
            loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(22.dp),
                        color = c.accent,
                        strokeWidth = 3.dp,
                    )
                    Spacer(Modifier.size(10.dp))
                    Text(t("loading_apps"), color = c.text2, fontSize = 14.sp)
                }
            }
            filtered.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(t("nothing_found"), color = c.text2, fontSize = 14.sp)
            }
            else -> LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Keying by package keeps each row's remembered icon attached to its app when a
                // toggle moves it to the top of the sorted list.
                items(filtered, key = { it.pkg }) { app ->
                    AppRow(app = app, checked = selected[app.pkg] == true, onToggle = { toggle(app.pkg) })
                }
                // Trailing space so the last row is not flush with the bottom edge.
                item { Spacer(Modifier.height(16.dp)) }
            }
        }
    }
}

/**
 * Draws one selectable app row: icon, label, package name and a check circle. The whole row is
 * clickable and calls onToggle.
 */
@Composable
internal fun AppRow(app: AppsRepo.AppInfo, checked: Boolean, onToggle: () -> Unit) {
    val c = LocalCocosColors.current
    val ctx = LocalContext.current

    // Bitmap load off-main.
    var bmp by remember(app.pkg) { mutableStateOf<ImageBitmap?>(null) }
    // Keyed on the package, together with the remember above, so a reused row resets to the
    // placeholder and loads the icon for its new app.
    LaunchedEffect(app.pkg) {
        bmp = withContext(Dispatchers.IO) { AppsRepo.appIcon(ctx, app.pkg) }
    }

    val rowShape = RoundedCornerShape(10.dp)
    // Checked rows get a tinted gradient and an accent border; unchecked rows get a flat
    // background and the normal border.
    val rowBg = if (checked) Brush.linearGradient(listOf(Color(0x1A4F8CFF), Color(0x0F8B5CFF)))
    else SolidColor(c.bg1)

    Row(
        Modifier
            .fillMaxWidth()
            .clip(rowShape)
            .background(rowBg)
            .border(
                BorderStroke(1.dp, if (checked) c.accent else c.border),
                rowShape
            )
            .clickable(onClick = onToggle)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Icon
        Box(
            Modifier
                .size(36.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(
                    if (bmp == null) Brush.linearGradient(listOf(Color(0xFF4F8CFF), Color(0xFF8B5CFF)))
                    else SolidColor(c.bg2)
                ),
            contentAlignment = Alignment.Center
        ) {
            // Copied to a local val so the smart cast to non-null works on the delegated state.
            val bitmap = bmp
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier.size(36.dp).clip(RoundedCornerShape(8.dp)),
                )
            } else {
                // Placeholder until the icon arrives: the label's first character, uppercased; an
                // empty label gives empty text.
                Text(
                    app.label.take(1).uppercase(),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp,
                )
            }
        }
        Spacer(Modifier.size(12.dp))
        // The weight gives the text column the remaining width, so long labels ellipsize and the
        // check circle stays at the row's end.
        Column(Modifier.weight(1f)) {
            Text(
                app.label,
                color = c.text0,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                app.pkg,
                color = c.text2,
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                modifier = Modifier.padding(top = 2.dp),
            )
        }
        Spacer(Modifier.size(10.dp))
        Box(
            Modifier
                .size(24.dp)
                .clip(CircleShape)
                .background(if (checked) c.accent else Color.Transparent),
            contentAlignment = Alignment.Center,
        ) {
            // The circle is transparent and empty when unchecked; only a checked row shows the
            // filled accent circle with the check icon.
            if (checked) {
                Icon(
                    Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

/** Toggles [pkg] in the routing selection, saves it, and reconnects a connected VPN once toggling settles. */
internal fun routingScreenToggle(
    selected: SnapshotStateMap<String, Boolean>,
    wasConnected: Boolean,
    scope: CoroutineScope,
    reconnectJob: MutableState<Job?>,
    onReconnect: () -> Unit,
    pkg: String,
) {
    // Debounces reconnects: each call cancels the previous pending job, so toggles at 0 ms and 500
    // ms lead to one onReconnect at about 1300 ms. It does nothing when the screen was opened
    // while disconnected.
    fun scheduleReconnect() {
        if (!wasConnected) return
        reconnectJob.value?.cancel()
        reconnectJob.value = scope.launch {
            delay(800)
            onReconnect()
        }
    }

    // A missing key counts as unselected, so the first tap on an app selects it.
    val now = !(selected[pkg] ?: false)
    // Removing instead of writing false keeps the rule that every key in the map is a selected
    // app.
    if (now) selected[pkg] = true else selected.remove(pkg)
    // Saves a copy of the full key set on every toggle, not just the changed package.
    AppsRepo.setVpnApps(selected.keys.toSet())
    // Runs after the save, so the timer starts only once the new selection has been handed to
    // AppsRepo.
    scheduleReconnect()
}
