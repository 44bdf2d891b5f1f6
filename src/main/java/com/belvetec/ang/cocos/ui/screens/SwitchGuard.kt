package com.belvetec.ang.cocos.ui.screens

/** One switch at a time, with a cooldown deadline between switches. */
internal class SwitchGuard {
    /**
     * Volatile makes writes visible across threads, but check-then-set is not atomic.
     */
    @Volatile var busy = false
    @Volatile var cooldownUntil: Long = 0
}
