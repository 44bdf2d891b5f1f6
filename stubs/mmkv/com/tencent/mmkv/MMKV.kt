/*
 * Each store is a HashMap loaded from one serialized file and rewritten whole on each change,
 * cached per id.
 */
package com.tencent.mmkv

import android.content.Context
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * STAND-IN for MMKV (com.tencent:mmkv), whose native library can't load on a plain JVM: only the
 * members that handler.MmkvManager calls. Each store keeps its values for real, in a file under
 * files/mmkv, written again on every change.
 */
class MMKV private constructor(private val file: File) {
    private val values: HashMap<String, Any> = load()

    @Suppress("UNCHECKED_CAST")
    private fun load(): HashMap<String, Any> = runCatching {
        ObjectInputStream(file.inputStream()).use { it.readObject() as HashMap<String, Any> }
    }.getOrDefault(HashMap())

    private fun put(key: String, value: Any?): Boolean = synchronized(this) {
        if (value == null) values.remove(key) else values[key] = value
        runCatching { ObjectOutputStream(file.outputStream()).use { it.writeObject(values) } }.isSuccess
    }

    fun encode(key: String, value: Boolean): Boolean = put(key, value)
    fun encode(key: String, value: String?): Boolean = put(key, value)
    fun encode(key: String, value: Set<String>?): Boolean = put(key, value?.let { HashSet(it) })

    fun decodeBool(key: String, defaultValue: Boolean): Boolean = synchronized(this) { values[key] as? Boolean ?: defaultValue }
    fun decodeString(key: String): String? = synchronized(this) { values[key] as? String }

    @Suppress("UNCHECKED_CAST")
    fun decodeStringSet(key: String): Set<String>? = synchronized(this) { (values[key] as? Set<String>)?.let { HashSet(it) } }

    fun removeValueForKey(key: String) { put(key, null) }

    companion object {
        const val MULTI_PROCESS_MODE = 2
        private var root: File? = null
        private val open = HashMap<String, MMKV>()

        @JvmStatic
        fun initialize(context: Context): String = synchronized(open) {
            val dir = File(context.filesDir, "mmkv").apply { mkdirs() }
            if (dir != root) open.clear()
            root = dir
            dir.absolutePath
        }

        @JvmStatic
        fun mmkvWithID(id: String, mode: Int): MMKV = synchronized(open) {
            val dir = checkNotNull(root) { "MMKV.initialize was not called" }
            open.getOrPut(id) { MMKV(File(dir, id)) }
        }
    }
}
