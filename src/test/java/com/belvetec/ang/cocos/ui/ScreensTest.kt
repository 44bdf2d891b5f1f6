/*
 * Robolectric Compose tests that render one screen each with createComposeRule, act on it by text,
 * click and typed input, and check what it shows afterwards. Whatever a screen reads is set up
 * before setContent: DiagLog gets a line before the Logs screen, Backend is started before either
 * speed test, and CocosStore is initialised with an empty VK link before the VK screen. Results
 * that arrive later are awaited with waitUntil and a time limit rather than asserted at once.
 */
package com.belvetec.ang.cocos.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.belvetec.ang.cocos.i18n.Lang
import com.belvetec.ang.cocos.i18n.LocalLang
import com.belvetec.ang.cocos.ui.screens.LanguageScreen
import com.belvetec.ang.cocos.ui.screens.LogsScreen
import com.belvetec.ang.cocos.ui.screens.SpeedTestScreen
import com.belvetec.ang.cocos.ui.screens.VkScreen
import com.belvetec.ang.cocos.vpn.VkController
import com.belvetec.ang.handler.DiagLog
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The screens that the LITE build's Settings leaves out (Language, Logs, Speed test, VK link), as CocosApp calls them. */
@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun languageSwitchChangesTheTexts() {
        rule.setContent {
            // The language lives in remembered state so that onSelect recomposes the screen, and
            // LocalLang provides it so the screen's texts follow it; it starts at RU, which is why
            // the Russian title is checked first.
            var lang by remember { mutableStateOf(Lang.RU) }
            CompositionLocalProvider(LocalLang provides lang) { LanguageScreen(current = lang, onSelect = { lang = it }) }
        }
        rule.onNodeWithText("Язык").assertExists()
        rule.onNodeWithText("English").performClick()
        rule.onNodeWithText("Language").assertExists()
    }

    @Test
    fun logsShowAndClearTheLog() {
        // Logged before composing so the screen has this line to load. Both waits match a
        // substring because DiagLog stores the message with its tag in front.
        DiagLog.log("TEST", "line for the logs screen")
        rule.setContent { LogsScreen() }
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("line for the logs screen", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Очистить").performClick()
        // The clear is awaited, not asserted at once: the line must vanish within 5 seconds of the
        // click.
        rule.waitUntil(5_000) { rule.onAllNodes(hasText("line for the logs screen", substring = true)).fetchSemanticsNodes().isEmpty() }
    }

    @Test @org.robolectric.annotation.Config(qualifiers = "h900dp") // the screen does not scroll
    fun speedTestGivesPingDownloadAndUploadFigures() {
        com.belvetec.ang.Backend.start()
        rule.setContent { SpeedTestScreen(onBack = {}) }
        rule.onNodeWithText("Начать замер").performClick()
        // The run is over once the restart label shows, and the limit allows 60 seconds for ping,
        // download and upload together.
        rule.waitUntil(60_000) { rule.onAllNodes(hasText("Замерить снова")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Нет сети").assertDoesNotExist()
        // A dash marks a figure that is not in yet (see the ping check in the next test), so no
        // dash at all means all three figures arrived.
        rule.onAllNodes(hasText("—")).assertCountEquals(0)
    }

    @Test @org.robolectric.annotation.Config(qualifiers = "h900dp")
    fun speedTestStoppedDuringTheDownloadIsIdleNotAnError() {
        com.belvetec.ang.Backend.start()
        rule.setContent { SpeedTestScreen(onBack = {}) }
        rule.onNodeWithText("Начать замер").performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("—")).fetchSemanticsNodes().size == 2 } // ping is in: the download runs
        // Stopping mid-download must put the screen back to its idle text, not to its no-network
        // error.
        rule.onNodeWithText("Остановить").performClick()
        Thread.sleep(1_500) // the cancelled measurement returns from its thread
        rule.waitForIdle()
        rule.onNodeWithText("Готов к замеру").assertExists()
        rule.onNodeWithText("Нет сети").assertDoesNotExist()
    }

    @Test
    fun vkScreenRefusesAnEmptyLinkAndConnectsWithTheTypedOne() {
        com.belvetec.ang.cocos.data.CocosStore.init(androidx.test.core.app.ApplicationProvider.getApplicationContext())
        // Emptied so that the first click meets a blank field and must be refused.
        com.belvetec.ang.cocos.data.CocosStore.vkLink = ""
        var connected: String? = null
        rule.setContent { VkScreen(VkController.VkStatus(), onConnect = { connected = it }) }
        rule.onNodeWithText("Подключить").performClick()
        rule.onNodeWithText("Неверная ссылка на звонок VK.").assertExists()
        // Typed with spaces round it; the asserts below expect onConnect and CocosStore.vkLink to
        // get the trimmed link.
        rule.onNode(hasSetTextAction()).performTextInput(" https://vk.com/call/join/abc ")
        rule.onNodeWithText("Подключить").performClick()
        org.junit.Assert.assertEquals("https://vk.com/call/join/abc", connected)
        org.junit.Assert.assertEquals(connected, com.belvetec.ang.cocos.data.CocosStore.vkLink)
    }
}
