/*
 * Declares a language enum with exactly two constants, RU and EN, and no extra data.
 */
package com.belvetec.ang.cocos.i18n

enum class Lang { RU, EN }
