/*
 * Orders apps so that selected ones sort ahead of the rest.
 */
package com.belvetec.ang.cocos.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.belvetec.ang.cocos.vpn.AppsRepo

/** Ordering: apps marked as selected come first. */
class SelectedFirstComparator(
    private val selected: SnapshotStateMap<String, Boolean>,
) : Comparator<AppsRepo.AppInfo> {
    /**
     * The arguments are swapped so true sorts first: a selected and b unselected gives
     * compareValues(false, true) = -1.
     */
    override fun compare(a: AppsRepo.AppInfo, b: AppsRepo.AppInfo): Int =
        compareValues(selected[b.pkg] == true, selected[a.pkg] == true)
}
