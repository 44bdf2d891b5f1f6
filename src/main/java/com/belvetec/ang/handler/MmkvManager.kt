package com.belvetec.ang.handler

import com.belvetec.ang.dto.ServerConfig
import com.tencent.mmkv.MMKV
import org.json.JSONArray
import org.json.JSONObject

/** The app's key-value settings and stored servers, on MMKV (safe from any thread). */
object MmkvManager {
    private const val ID_MAIN = "MAIN"
    private const val ID_SERVER_CONFIG = "SERVER_CONFIG"
    private const val ID_SETTING = "SETTING"
    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    private const val KEY_SERVER_LIST = "SERVER_LIST_"

    private val mainStorage get() = MMKV.mmkvWithID(ID_MAIN, MMKV.MULTI_PROCESS_MODE)
    private val serverStorage get() = MMKV.mmkvWithID(ID_SERVER_CONFIG, MMKV.MULTI_PROCESS_MODE)
    private val settingsStorage get() = MMKV.mmkvWithID(ID_SETTING, MMKV.MULTI_PROCESS_MODE)

    fun encodeSettings(key: String, value: Boolean): Boolean = settingsStorage.encode(key, value)
    fun encodeSettings(key: String, value: Set<String>): Boolean = settingsStorage.encode(key, value)
    fun decodeSettingsBool(key: String, defaultValue: Boolean = false): Boolean = settingsStorage.decodeBool(key, defaultValue)
    fun decodeSettingsStringSet(key: String): Set<String>? = settingsStorage.decodeStringSet(key)

    fun getSelectServer(): String? = mainStorage.decodeString(KEY_SELECTED_SERVER)
    fun setSelectServer(guid: String) = mainStorage.encode(KEY_SELECTED_SERVER, guid)

    /** The guids of a subscription's servers, in the order they were imported. */
    fun decodeServerList(subid: String): List<String> {
        val raw = mainStorage.decodeString(KEY_SERVER_LIST + subid) ?: return emptyList()
        val arr = JSONArray(raw)
        return (0 until arr.length()).map { arr.getString(it) }
    }

    fun encodeServerList(subid: String, guids: List<String>) =
        mainStorage.encode(KEY_SERVER_LIST + subid, JSONArray(guids).toString())

    fun decodeServerConfig(guid: String): ServerConfig? {
        val o = serverStorage.decodeString(guid)?.let { JSONObject(it) } ?: return null
        val p = o.optJSONObject("params") ?: JSONObject()
        return ServerConfig(
            configType = o.getString("configType"),
            remarks = o.optString("remarks"),
            server = o.getString("server"),
            port = o.getInt("port"),
            id = o.getString("id"),
            params = p.keys().asSequence().associateWith { p.getString(it) },
            subscriptionId = o.optString("subscriptionId"),
        )
    }

    fun encodeServerConfig(guid: String, config: ServerConfig) {
        serverStorage.encode(guid, JSONObject()
            .put("configType", config.configType).put("remarks", config.remarks)
            .put("server", config.server).put("port", config.port).put("id", config.id)
            .put("params", JSONObject(config.params)).put("subscriptionId", config.subscriptionId)
            .toString())
    }

    fun removeServer(guid: String) = serverStorage.removeValueForKey(guid)
}
