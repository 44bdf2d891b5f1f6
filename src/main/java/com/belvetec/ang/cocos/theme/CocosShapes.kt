/*
 * Shared corner shapes; the pill's 999dp radius gives it fully rounded ends.
 */
package com.belvetec.ang.cocos.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp

object CocosShapes {
    val card = RoundedCornerShape(14.dp)
    val button = RoundedCornerShape(12.dp)
    val input = RoundedCornerShape(12.dp)
    val pill = RoundedCornerShape(999.dp)
}
