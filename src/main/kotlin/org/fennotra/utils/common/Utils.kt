package org.fennotra.utils.common

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.json.JsonMapper
import com.fasterxml.jackson.module.kotlin.kotlinModule

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

import javax.script.ScriptEngineManager

val jsonMapper: JsonMapper = JsonMapper.builder().addModule(kotlinModule())
    .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS).build()

private val httpClient = HttpClient.newHttpClient()

/** A leading `~` becomes the user's home directory. */
fun String.expandTilde(): String =
    if (this == "~" || startsWith("~/")) System.getProperty("user.home") + substring(1) else this

/** Send a [method] request to [url] with [body] as JSON, if any, and the [headers] as name and value pairs. */
fun httpCall(method: String, url: String, body: Any? = null, vararg headers: Pair<String, String>): HttpResponse<ByteArray> {
    val publisher = body?.let { HttpRequest.BodyPublishers.ofByteArray(jsonMapper.writeValueAsBytes(it)) }
        ?: HttpRequest.BodyPublishers.noBody()
    val request = HttpRequest.newBuilder(URI(url)).method(method, publisher).header("Content-Type", "application/json")
    headers.forEach { (name, value) -> request.header(name, value) }
    return httpClient.send(request.build(), HttpResponse.BodyHandlers.ofByteArray())
}

/** Run [command] in [dir], failing with its output unless it succeeds. */
fun runProcess(vararg command: String, dir: File? = null) {
    val process = ProcessBuilder(*command).directory(dir).redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor() == 0) { "'${command.joinToString(" ")}' failed: $output" }
}

/** Evaluate the Kotlin [script] with the [bindings] in scope and return its last expression. */
fun evalKotlinScript(script: String, bindings: Map<String, Any> = emptyMap()): Any? {
    val engine = ScriptEngineManager().getEngineByExtension("kts")
    bindings.forEach(engine::put)
    return engine.eval(script)
}
