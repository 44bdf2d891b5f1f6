package com.belvetec.ang

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

/** The tun device that Android hands a VpnService, which Robolectric lacks: a file stands for it. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    @Implementation
    fun addAllowedApplication(pkg: String): VpnService.Builder = builder.also { allowed += pkg }

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.open(
        File.createTempFile("tun", null).apply { deleteOnExit() },
        ParcelFileDescriptor.MODE_READ_WRITE,
    )

    companion object {
        /** Every package a builder let through the tunnel, in order. */
        val allowed: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())
    }
}
