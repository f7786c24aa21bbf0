/*
 * Turns a Package.resolved JSON file into one Package per pin, with Git VCS info, and a project
 * whose single scope lists every pin as a direct dependency with no tree below it. The top-level
 * "version" field selects where the pins and their URLs are read from.
 */
package org.fennotra.plugins.packagemanagers.swiftpm

import java.io.File

import org.fennotra.analyzer.PackageManager
import org.fennotra.model.Identifier
import org.fennotra.model.Package
import org.fennotra.model.PackageReference
import org.fennotra.model.Project
import org.fennotra.model.Scope
import org.fennotra.model.VcsInfo
import org.fennotra.model.VcsType
import org.fennotra.plugins.api.PluginDescriptor
import org.fennotra.utils.common.jsonMapper

/**
 * Reads a `Package.resolved` of version 1 (`object.pins`) or of version 2 and later (`pins`).
 */
class SwiftPm(override val descriptor: PluginDescriptor) : PackageManager {
    override fun claims(definitionFile: File) = definitionFile.name == "Package.resolved"

    override fun resolveDependencies(definitionFile: File): Pair<Project, List<Package>> {
        val resolved = jsonMapper.readTree(definitionFile)
        val version1 = resolved.path("version").asInt() == 1
        val pins = if (version1) resolved.path("object").path("pins") else resolved.path("pins")

        val packages = pins.map { pin ->
            val url = pin.path(if (version1) "repositoryURL" else "location").asText()
            val revision = pin.path("state").path("revision").asText()
            // A pin without a version, such as one on a branch, uses its revision instead, so
            // Nimble pinned to def456 gets version "def456".
            val version = pin.path("state").path("version").textValue() ?: revision
            val id = Identifier("Swift", "", url.substringAfter("://").removeSuffix(".git"), version)
            Package(id, vcs = VcsInfo(VcsType.GIT, url, revision))
        }

        // The project is named after the directory that holds the file and has an empty version.
        val project = Project(
            Identifier("SwiftPM", "", definitionFile.absoluteFile.parentFile.name, ""),
            definitionFile.path,
            scopes = listOf(Scope("dependencies", packages.map { PackageReference(it.id) }))
        )

        return project to packages
    }
}
