/*
 * Holds one marker's screen position, front and active flags, and pulse value.
 */
package com.belvetec.ang.cocos.ui.screens

internal class ProjectedMarker(val id: Int, val country: String, val x: Float, val y: Float, val front: Boolean, val active: Boolean, val pulse: Float)
