/*
 * Checks the translation helpers: t reads the language from LocalLang inside Compose, tr looks a
 * key up for a given language and falls back to the key itself, and daysWord picks the plural form
 * for a count.
 */
package com.belvetec.ang.cocos.i18n

import androidx.compose.material3.Text
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StringsTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun tReadsTheProvidedLanguage() {
        rule.setContent {
            // Outside any provider t uses the default language, Russian here.
            Text(t("auth_verify"))
            CompositionLocalProvider(LocalLang provides Lang.EN) { Text(t("auth_resend")) }
        }
        rule.onNodeWithText("Войти").assertExists()
        rule.onNodeWithText("Resend code").assertExists()
    }

    @Test
    fun trGivesEachLanguageAndTheKeyWhenUnknown() {
        assertEquals("Ошибка", tr(Lang.RU, "st_error"))
        assertEquals("Error", tr(Lang.EN, "st_error"))
        assertEquals("no_such_key", tr(Lang.EN, "no_such_key"))
    }

    @Test
    fun daysWordFollowsRussianAndEnglishPlurals() {
        // Russian needs three forms here: 1 and 21 share one, 3 takes another, and 5, 11 and -1
        // take the third.
        assertEquals(listOf("день", "дня", "дней", "дней", "день", "дней"),
            listOf(1, 3, 5, 11, 21, -1).map { daysWord(it, Lang.RU) })
        assertEquals(listOf("day", "days", "days"), listOf(1, 0, 2).map { daysWord(it, Lang.EN) })
    }
}
