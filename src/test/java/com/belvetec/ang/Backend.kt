package com.belvetec.ang

import com.belvetec.ang.cocos.data.CocosStore
import com.belvetec.ang.cocos.net.CocosApi
import com.belvetec.ang.cocos.net.requestCode
import com.belvetec.ang.cocos.net.verifyCode
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.runBlocking

/** The stand-in backend (stubs/backend) started once per test JVM, with cocos.backend pointing at it. */
object Backend {
    private val log = java.util.Collections.synchronizedList(mutableListOf<String>())
    val url: String by lazy {
        val proc = ProcessBuilder("python3", File("stubs/backend/cocos_backend.py").absolutePath, "--port", "0")
            .redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { proc.destroy() })
        val out = proc.inputStream.bufferedReader()
        val first = out.readLine() ?: error("stand-in backend did not start")
        Thread { out.forEachLine { log.add(it) } }.apply { isDaemon = true }.start()
        first.substringAfter("listening ").also { System.setProperty("cocos.backend", it) }
    }

    fun start(): String = url

    /** The last sign-in code the stand-in logged for [email]. */
    fun code(email: String): String {
        repeat(50) {
            synchronized(log) { log.lastOrNull { it.startsWith("code for $email: ") } }
                ?.let { return it.substringAfterLast(' ') }
            Thread.sleep(100)
        }
        error("no code logged for $email")
    }

    /** A test's own call to the stand-in (the /_test/ endpoints). */
    fun post(path: String, json: String): String {
        val c = URL(url + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write(json.toByteArray()) }
        return c.inputStream.use { it.readBytes().decodeToString() }
    }

    /** Signs [email] in by its code, storing the account as the sign-in screen does. */
    fun signIn(email: String) = runBlocking {
        start()
        check(CocosApi.requestCode(email).ok)
        val r = CocosApi.verifyCode(email, code(email))
        CocosStore.token = r.token
        CocosStore.saveAccount(r.userId!!, r.email!!, r.vless.orEmpty(), r.expiresAt)
        r
    }
}
