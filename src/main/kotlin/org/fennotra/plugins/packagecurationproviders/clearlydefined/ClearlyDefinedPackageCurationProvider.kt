/*
 * Turns NPM packages and packages with a GitHub Git URL into ClearlyDefined coordinates and
 * fetches their definitions in one batch. Each definition whose total license score reaches the
 * minimum becomes a curation with its declared license, its project website and its source
 * location.
 */
package org.fennotra.plugins.packagecurationproviders.clearlydefined

import org.fennotra.clients.clearlydefined.ClearlyDefinedService
import org.fennotra.clients.clearlydefined.ComponentType
import org.fennotra.clients.clearlydefined.Coordinates
import org.fennotra.clients.clearlydefined.SourceLocation
import org.fennotra.model.Hash
import org.fennotra.model.Package
import org.fennotra.model.PackageCuration
import org.fennotra.model.PackageCurationData
import org.fennotra.model.RemoteArtifact
import org.fennotra.model.VcsInfoCurationData
import org.fennotra.model.VcsType
import org.fennotra.plugins.api.PluginDescriptor
import org.fennotra.plugins.packagecurationproviders.api.PackageCurationProvider

data class ClearlyDefinedPackageCurationProviderConfig(val serverUrl: String, val minTotalLicenseScore: Int)

/**
 * Curates packages with the definitions of the ClearlyDefined service whose total license score reaches the minimum.
 */
class ClearlyDefinedPackageCurationProvider(
    override val descriptor: PluginDescriptor,
    private val config: ClearlyDefinedPackageCurationProviderConfig
) : PackageCurationProvider {
    override fun getPackageCurations(packages: Collection<Package>): List<PackageCuration> {
        // Keyed on coordinates, so when two packages have equal coordinates only the later
        // package's id is kept.
        val ids = packages.mapNotNull { pkg -> pkg.toCoordinates()?.let { it to pkg.id } }.toMap()
        // With no coordinates, no client is built and no request is sent.
        if (ids.isEmpty()) return emptyList()
        val definitions = ClearlyDefinedService(config.serverUrl).getDefinitions(ids.keys)

        // Skips a package when no definition came back or its total score is below the minimum; a
        // minimum of 50 keeps a score of 50 but drops 49.
        return ids.mapNotNull { (coordinates, id) ->
            val definition = definitions[coordinates.toString()]
                ?.takeIf { it.licensed.score.total >= config.minTotalLicenseScore } ?: return@mapNotNull null
            // Null when no source location is described, which leaves both the source artifact and
            // the VCS unset.
            val location = definition.described.sourceLocation?.toArtifactOrVcs()
            val data = PackageCurationData(
                concludedLicense = definition.licensed.declared,
                homepageUrl = definition.described.projectWebsite,
                sourceArtifact = location as? RemoteArtifact,
                vcs = location as? VcsInfoCurationData
            )
            PackageCuration(id, data)
        }
    }
}

private val githubRepository = Regex("github\\.com[/:]([^/]+)/([^/]+?)(\\.git)?/?$")

/** NPM packages as `npm/npmjs/<scope or ->/<name>/<version>`, packages from a GitHub Git URL as `git/github/...`. */
private fun Package.toCoordinates(): Coordinates? {
    val github = vcs?.takeIf { it.type == VcsType.GIT }?.let { githubRepository.find(it.url) }
    return when {
        // NPM is checked first, so an NPM package with a GitHub VCS still gets npm coordinates.
        id.type == "NPM" -> Coordinates(ComponentType.NPM, "npmjs", id.namespace.ifEmpty { null }, id.name, id.version)
        // A match implies vcs was non-null, so the assertion holds.
        github != null -> Coordinates(ComponentType.GIT, "github", github.groupValues[1], github.groupValues[2], vcs!!.revision)
        else -> null
    }
}

/**
 * The caller picks the matching field with safe casts.
 */
private fun SourceLocation.toArtifactOrVcs(): Any {
    return if (type == ComponentType.GIT) {
        VcsInfoCurationData(VcsType.GIT, url, revision, path)
    } else {
        // A missing URL becomes an empty string, with no hash.
        RemoteArtifact(url.orEmpty(), Hash.NONE)
    }
}
