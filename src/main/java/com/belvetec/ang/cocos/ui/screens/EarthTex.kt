/*
 * Bundles a pixel IntArray sized w by h with an optional second IntArray sized cw by ch.
 */
package com.belvetec.ang.cocos.ui.screens

internal class EarthTex(val pixels: IntArray, val w: Int, val h: Int, val clouds: IntArray?, val cw: Int, val ch: Int)
