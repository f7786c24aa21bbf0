/*
 * Reads the analyzer part of a YAML result and mirrors it into the SW360 REST API at sw360Url. run
 * first turns every package into a release id through releaseId, which finds or creates the
 * component by name and then the release by version. Only after that does it walk the projects,
 * finding or creating each one by name and version and patching in the release ids of all its
 * dependencies. Every request goes through call, which fails the command with a CliktError on a
 * status outside 200..299, and find and create reduce an answer to an id with idOf.
 */
package org.fennotra.plugins.commands.uploadresulttosw360

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.readValue

import com.github.ajalt.clikt.core.CliktError
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.file

import java.net.URLEncoder

import org.fennotra.model.Identifier
import org.fennotra.model.OrtResult
import org.fennotra.model.Package
import org.fennotra.model.PackageReference
import org.fennotra.model.yamlMapper
import org.fennotra.plugins.api.PluginDescriptor
import org.fennotra.plugins.commands.api.OrtCommand
import org.fennotra.utils.common.httpCall
import org.fennotra.utils.common.jsonMapper

/**
 * Makes SW360 hold a component and a release for each package, and a project for each project with its packages'
 * releases linked.
 */
class UploadResultToSw360Command(descriptor: PluginDescriptor) : OrtCommand(descriptor) {
    private val ortFile by option("-i", "--ort-file", help = "The analyzer result file.")
        .file(mustExist = true, canBeDir = false).required()
    private val sw360Url by option("--sw360-url", help = "The base URL of SW360's REST API.").required()
    private val sw360Token by option("--sw360-token", help = "The token for SW360's REST API.", envvar = "SW360_TOKEN")

    override fun run() {
        // A file without an analyzer result ends the command before any request is sent.
        val result = yamlMapper.readValue<OrtResult>(ortFile).analyzer?.result ?: return
        // Every release exists before any project is touched, so the lookup used for linking is
        // complete. Each package can cost up to four requests: two finds and two creates.
        val releases = result.packages.associate { it.id to releaseId(it) }

        result.projects.forEach { project ->
            val name = project.id.name
            // The query already filters by name, so only the version is compared. A project of the
            // same name but another version gets a new project.
            val projectId = find("projects?name=${encode(name)}", "sw360:projects") { it.path("version").asText() == project.id.version }
                ?: create("projects", mapOf("name" to name, "version" to project.id.version))
            // Collects every id reachable through the reference trees of all scopes, drops ids
            // that have no release because they are not among the analyzer packages, and removes
            // repeats. For example, A depending on B, with B also a direct dependency, gives [A,
            // B, B] and links [rA, rB].
            val linked = project.scopes.flatMap { scope -> scope.dependencies.flatMap { it.ids() } }.mapNotNull { releases[it] }.distinct()
            // The body is a JSON array of release ids, and it is sent even when the array is
            // empty.
            call("PATCH", "projects/$projectId/releases", linked)
            echo("Linked ${linked.size} releases to project $name ${project.id.version}.")
        }
    }

    private fun releaseId(pkg: Package): String {
        val name = pkg.id.name
        val componentId = find("components?name=${encode(name)}", "sw360:components") { it.path("name").asText() == name }
            ?: create("components", mapOf("name" to name, "componentType" to "OSS"))
        // Releases are looked up in the component's own answer. A missing version creates a
        // release whose license ids are the declared licenses plus the concluded one, if there is
        // one.
        return find("components/$componentId", "sw360:releases") { it.path("version").asText() == pkg.id.version }
            ?: create(
                "releases",
                mapOf(
                    "componentId" to componentId,
                    "name" to name,
                    "version" to pkg.id.version,
                    "mainLicenseIds" to pkg.declaredLicenses + listOfNotNull(pkg.concludedLicense)
                )
            )
    }

    private fun call(method: String, path: String, body: Any? = null): JsonNode {
        // Without a token the header still goes out, as "Token " with nothing after it.
        val response = httpCall(method, "$sw360Url/$path", body, "Authorization" to "Token ${sw360Token.orEmpty()}")
        // The body is parsed before the status check so that the error message can be read from
        // it.
        val answer = jsonMapper.readTree(response.body())
        if (response.statusCode() !in 200..299) {
            throw CliktError("SW360 answered $method $path with ${response.statusCode()}: ${answer.path("message").asText()}")
        }

        return answer
    }

    /** The id of the first resource in the [relation] of the answer to [path] that [predicate] accepts. */
    private fun find(path: String, relation: String, predicate: (JsonNode) -> Boolean) =
        call("GET", path).path("_embedded").path(relation).find(predicate)?.let(::idOf)

    private fun create(path: String, body: Map<String, Any>) = idOf(call("POST", path, body)).also { echo("Created $path $it: $body.") }

    /**
     * The id is the last path segment of the self link, so ".../api/releases/42" gives "42". A
     * resource without that link yields an empty string.
     */
    private fun idOf(resource: JsonNode) = resource.path("_links").path("self").path("href").asText().substringAfterLast('/')

    /**
     * Uses form encoding, so a space becomes "+" in the query.
     */
    private fun encode(value: String) = URLEncoder.encode(value, Charsets.UTF_8)
}

/**
 * Lists the reference and all its descendants depth first and keeps repeats, which run removes
 * afterwards.
 */
private fun PackageReference.ids(): List<Identifier> = listOf(id) + dependencies.flatMap { it.ids() }
