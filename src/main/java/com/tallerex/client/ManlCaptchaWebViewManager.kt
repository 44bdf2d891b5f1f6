package com.tallerex.client

/**
 * The captcha WebView of the VK sign-in. This build shows none, so no captcha is ever pending and
 * there is nothing to cancel.
 */
object ManlCaptchaWebViewManager {
    fun isCaptchaPending(): Boolean = false

    fun cancelCaptcha() {}
}
