package org.fennotra

import com.github.ajalt.clikt.testing.test

import java.io.File
import java.net.ServerSocket
import java.net.Socket

import org.fennotra.cli.FennotraCommand
import org.fennotra.utils.common.jsonMapper

/** Run the program's root command with [args]. */
fun fennotra(vararg args: Any) = FennotraCommand().test(args.map { it.toString() })

/** A server of `stubs/standins.py` on a free local port, serving [data] where given. */
class StandIn(name: String, data: Any? = null) : AutoCloseable {
    private val port = ServerSocket(0).use { it.localPort }
    val url = "http://localhost:$port"
    private val process: Process

    init {
        val dataFile = data?.let { File.createTempFile("standin", ".json").apply { jsonMapper.writeValue(this, it) }.path }
        process = ProcessBuilder(listOfNotNull("python3", "stubs/standins.py", name, "$port", dataFile)).inheritIO().start()
        var tries = 0
        while (runCatching { Socket("localhost", port).close() }.isFailure && tries++ < 200) Thread.sleep(50)
    }

    override fun close() = process.destroy()
}

/** Write [text] to the file at [path] below this directory. */
fun File.put(path: String, text: String) = resolve(path).apply { parentFile.mkdirs(); writeText(text.trimIndent()) }
