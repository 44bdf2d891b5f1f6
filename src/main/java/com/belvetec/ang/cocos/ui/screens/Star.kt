/*
 * Immutable holder of four float values: x, y, r and a.
 */
package com.belvetec.ang.cocos.ui.screens

internal class Star(val x: Float, val y: Float, val r: Float, val a: Float)
