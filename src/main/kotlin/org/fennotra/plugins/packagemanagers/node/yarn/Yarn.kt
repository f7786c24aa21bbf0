/*
 * Resolves a package.json and its neighbouring yarn.lock into a project with a dependencies scope
 * and a devDependencies scope, plus every package reached from them. parseLockfile first indexes
 * the lock entries by each name@range key. resolveDependencies then follows the manifest's ranges
 * through those entries recursively, building the reference tree and collecting each package once.
 * npmPackage takes the hash and source URL from the lock entry, and the license and homepage from
 * the copy under node_modules when one is installed.
 */
package org.fennotra.plugins.packagemanagers.node.yarn

import java.io.File
import java.util.Base64

import org.fennotra.analyzer.PackageManager
import org.fennotra.model.Hash
import org.fennotra.model.Identifier
import org.fennotra.model.Package
import org.fennotra.model.PackageReference
import org.fennotra.model.Project
import org.fennotra.model.RemoteArtifact
import org.fennotra.model.Scope
import org.fennotra.plugins.api.PluginDescriptor
import org.fennotra.utils.common.jsonMapper

/**
 * Reads a `package.json` with the `yarn.lock` (lockfile v1) beside it.
 */
class Yarn(override val descriptor: PluginDescriptor) : PackageManager {
    /**
     * A package.json without a yarn.lock next to it is not claimed.
     */
    override fun claims(definitionFile: File) =
        definitionFile.name == "package.json" && definitionFile.resolveSibling("yarn.lock").isFile

    override fun resolveDependencies(definitionFile: File): Pair<Project, List<Package>> {
        // absoluteFile makes sure parentFile is not null when the definition file is given by a
        // bare relative name.
        val dir = definitionFile.absoluteFile.parentFile
        val manifest = jsonMapper.readTree(definitionFile)
        val lockfile = parseLockfile(dir.resolve("yarn.lock").readText())
        // Keyed by identifier in first-seen order, so a package reached through several paths
        // yields one Package.
        val packages = linkedMapOf<Identifier, Package>()

        fun reference(name: String, range: String, ancestors: Set<String>): PackageReference {
            // The key must match exactly, for example "lodash@^4.17.0". A range missing from the
            // lockfile fails the whole resolution.
            val entry = requireNotNull(lockfile["$name@$range"]) { "The lockfile has no entry for $name@$range." }
            // "@babel/code-frame" gives namespace "@babel" and name "code-frame". "lodash" has no
            // slash, so its namespace is "" and its name is "lodash".
            val id = Identifier("NPM", name.substringBefore('/', ""), name.substringAfter('/'), entry.version)
            packages.getOrPut(id) { npmPackage(id, dir.resolve("node_modules/$name/package.json"), entry) }
            // A package that depends on one of its ancestors ends the branch there.
            val children = if (name in ancestors) emptyList() else entry.dependencies.map { (n, r) -> reference(n, r, ancestors + name) }
            return PackageReference(id, children)
        }

        // Each property of the manifest section becomes a root reference with no ancestors. A
        // missing section gives an empty scope.
        fun scope(name: String) = Scope(name, manifest.path(name).properties().map { (n, r) -> reference(n, r.asText(), emptySet()) })

        // textValue is null for a non-string license, so an object-form license yields no declared
        // license. A missing name or version becomes "".
        val project = Project(
            Identifier("Yarn", "", manifest.path("name").asText(), manifest.path("version").asText()),
            definitionFile.path,
            setOfNotNull(manifest.path("license").textValue()),
            listOf(scope("dependencies"), scope("devDependencies"))
        )

        return project to packages.values.toList()
    }

    private fun npmPackage(id: Identifier, installedManifest: File, entry: LockfileEntry): Package {
        // An integrity such as "sha1-3PyC..." splits at the first '-' into "sha1", which becomes
        // "SHA-1", and base64, which is decoded to lowercase hex. Without an integrity, the
        // fragment after '#' in resolved is taken as SHA-1. Without either, the hash is Hash.NONE.
        val hash = entry.integrity?.split('-', limit = 2)?.let { (algorithm, base64) ->
            val hex = Base64.getDecoder().decode(base64).joinToString("") { "%02x".format(it) }
            Hash(hex, algorithm.uppercase().replace("SHA", "SHA-"))
        } ?: entry.resolved.substringAfter('#', "").takeIf { it.isNotEmpty() }?.let { Hash(it, "SHA-1") } ?: Hash.NONE
        // Without an installed manifest, the package has no declared license and an empty
        // homepage.
        val installed = installedManifest.takeIf { it.isFile }?.let { jsonMapper.readTree(it) }

        return Package(
            id,
            setOfNotNull(installed?.path("license")?.textValue()),
            homepageUrl = installed?.path("homepage")?.textValue().orEmpty(),
            sourceArtifact = RemoteArtifact(entry.resolved.substringBefore('#'), hash)
        )
    }
}

/**
 * Mutable, so parseLockfile can fill an entry line by line after registering it under its keys.
 */
private class LockfileEntry(
    var version: String = "",
    var resolved: String = "",
    var integrity: String? = null,
    val dependencies: MutableMap<String, String> = linkedMapOf()
)

/** The entries of a lockfile v1 by each `name@range` that their keys list. */
private fun parseLockfile(text: String): Map<String, LockfileEntry> {
    val entries = mutableMapOf<String, LockfileEntry>()
    /**
     * Only holds fields that appear before the first key line, and it is never stored in the map.
     */
    var entry = LockfileEntry()

    /**
     * Blank lines and the "#" header lines carry no data.
     */
    text.lines().filter { it.isNotBlank() && !it.startsWith("#") }.forEach { line ->
        val trimmed = line.trim()
        // The rest after the first space without its quotes, so `version "7.12.13"` gives 7.12.13.
        val value = trimmed.substringAfter(' ', "").trim('"')

        // The indentation decides the kind of line: 0 starts an entry, 2 is one of its fields, and
        // anything deeper is a dependency.
        when (line.length - line.trimStart().length) {
            0 -> {
                entry = LockfileEntry()
                trimmed.removeSuffix(":").split(", ").forEach { entries[it.trim('"')] = entry }
            }

            // Other two-space lines, such as "dependencies:", are skipped.
            2 -> when (trimmed.substringBefore(' ')) {
                "version" -> entry.version = value
                "resolved" -> entry.resolved = value
                "integrity" -> entry.integrity = value
            }

            else -> entry.dependencies[trimmed.substringBefore(' ').trim('"')] = value
        }
    }

    return entries
}
