package com.belvetec.ang

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.belvetec.ang.cocos.ui.NativeMainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app as Android would, under Robolectric, against the stand-in backend, and prints what
 * its first screen shows (README: "Start the app"). Not part of the test suite.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun start() {
        println("stand-in backend: " + Backend.start())
        ActivityScenario.launch(NativeMainActivity::class.java).use {
            rule.waitUntil(10_000) { rule.onAllNodes(hasText("Вход в Cocos VPN")).fetchSemanticsNodes().isNotEmpty() ||
                rule.onAllNodes(hasText("Личный кабинет")).fetchSemanticsNodes().isNotEmpty() }
            fun texts(n: SemanticsNode): List<String> =
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap { texts(it) }
            rule.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { texts(it) }.forEach { println("screen: $it") }
        }
    }
}
