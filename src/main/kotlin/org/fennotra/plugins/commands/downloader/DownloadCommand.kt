/*
 * Fetches source code, either from one project URL or for every package in an analyzer result,
 * into an output directory. The input is one of two mutually exclusive options, and each becomes a
 * GroupTypes value so run can branch on it. A package with a VCS url is cloned with git. Otherwise
 * its source artifact is downloaded and unpacked if it is an archive. Each fetch runs under
 * attempt, so a failure is reported and the rest continue, and finish ends with status 1 if any
 * failed. An optional classifications file narrows the packages to those with a categorized
 * license.
 */
package org.fennotra.plugins.commands.downloader

import com.fasterxml.jackson.module.kotlin.readValue

import com.github.ajalt.clikt.parameters.groups.mutuallyExclusiveOptions
import com.github.ajalt.clikt.parameters.groups.required
import com.github.ajalt.clikt.parameters.groups.single
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.file

import java.io.File
import java.net.URI
import java.util.zip.ZipFile

import org.fennotra.model.OrtResult
import org.fennotra.model.licenses.LicenseClassifications
import org.fennotra.model.yamlMapper
import org.fennotra.plugins.api.PluginDescriptor
import org.fennotra.plugins.commands.api.OrtCommand
import org.fennotra.plugins.commands.api.convertWith
import org.fennotra.plugins.commands.api.utils.GroupTypes
import org.fennotra.utils.common.runProcess

class DownloadCommand(descriptor: PluginDescriptor) : OrtCommand(descriptor) {
    /**
     * single takes whichever option was given, and required makes one of them mandatory. The file
     * option passes through ExpandTildeInputConverter, then the existing-file check, then
     * FileTypeInputConverter, which yields the FileType value.
     */
    private val input by mutuallyExclusiveOptions(
        option("--ort-file", "-i", help = "The analyzer result whose packages to fetch.")
            .convertWith<String>(::ExpandTildeInputConverter, ExpandTildeInputMetavar).file(mustExist = true, canBeDir = false)
            .convertWith<GroupTypes.FileType>(::FileTypeInputConverter, FileTypeInputMetavar),
        option("--project-url", help = "The URL of a project to fetch.")
            .convertWith<GroupTypes.StringType>(::StringTypeInputConverter, StringTypeInputMetavar)
    ).single().required()
    /**
     * Optional; without it every package in the result is fetched.
     */
    private val licenseClassificationsFile by option(
        "--license-classifications-file",
        help = "Fetch only the packages with a license that this file categorizes."
    ).convertWith<String>(::ExpandTildeLicenseClassificationsFileConverter, ExpandTildeLicenseClassificationsFileMetavar)
        .file(mustExist = true, canBeDir = false)
        .convertWith<File>(::NormalizedLicenseClassificationsFileConverter, NormalizedLicenseClassificationsFileMetavar)
    private val outputDir by option("--output-dir", "-o", help = "The directory to fetch the source code into.")
        .convertWith<String>(::ExpandTildeOutputDirConverter, ExpandTildeOutputDirMetavar).file(canBeFile = false)
        .convertWith<File>(::NormalizedOutputDirConverter, NormalizedOutputDirMetavar).required()

    override fun run() {
        when (val input = input) {
            is GroupTypes.StringType -> {
                val url = input.string
                // The directory is named after the last path segment without .git. Example: a URL
                // ending in /org/repo.git/ gives a directory named repo.
                val dir = outputDir.resolve(url.trimEnd('/').substringAfterLast('/').removeSuffix(".git"))
                attempt(url) {
                    // A URL ending in one of the archive suffixes is downloaded and unpacked. Any
                    // other URL is cloned, and the empty revision skips the checkout.
                    if (ARCHIVE_SUFFIXES.any { url.endsWith(it) }) downloadArtifact(url, dir) else clone(url, "", dir)
                    echo("Fetched $url to $dir.")
                }
            }

            is GroupTypes.FileType -> downloadPackages(yamlMapper.readValue<OrtResult>(input.file))
        }

        finish()
    }

    private fun downloadPackages(ortResult: OrtResult) {
        val categorized = licenseClassificationsFile?.let { file ->
            val values = yamlMapper.readerFor(LicenseClassifications::class.java).readValues<LicenseClassifications>(file)
            // The ids of the categorizations in the value that LicenseClassificationsIterator
            // yields form the set of accepted licenses.
            LicenseClassificationsIterator(values).nextValue().categorizations.map { it.id }.toSet()
        }

        // A package is kept when any of its declared or concluded licenses is in that set.
        // Matching compares exact text, so a compound expression matches only if it is listed as
        // written.
        ortResult.analyzer?.result?.packages.orEmpty().filter { pkg ->
            categorized == null || (pkg.declaredLicenses + listOfNotNull(pkg.concludedLicense)).any { it in categorized }
        }.forEach { pkg ->
            val dir = outputDir.resolve(listOf(pkg.id.type, pkg.id.namespace, pkg.id.name, pkg.id.version).filter { it.isNotEmpty() }.joinToString("/"))
            attempt(pkg.id) {
                // A VCS entry with an empty url counts as none, and the source artifact is used
                // instead.
                val vcs = pkg.vcs?.takeIf { it.url.isNotEmpty() }
                if (vcs != null) clone(vcs.url, vcs.revision, dir) else downloadArtifact(pkg.sourceArtifact?.url.orEmpty(), dir)
                echo("Fetched ${pkg.id} to $dir.")
            }
        }
    }

    private fun clone(url: String, revision: String, dir: File) {
        // The checkout must run inside the directory that the clone creates, so the clone comes
        // first.
        runProcess("git", "clone", "--quiet", url, dir.path)
        // With an empty revision the clone stays on whatever it checked out.
        if (revision.isNotEmpty()) runProcess("git", "checkout", "--quiet", revision, dir = dir)
    }

    /** Save the file at [url] (http, https or file) into [dir], and unpack it there if it is an archive. */
    private fun downloadArtifact(url: String, dir: File) {
        dir.mkdirs()
        // The file is named after the last URL segment.
        val file = dir.resolve(url.substringAfterLast('/'))
        URI(url).toURL().openStream().use { input -> file.outputStream().use { input.copyTo(it) } }

        when {
            // Each zip entry is written under dir by its entry name, and parent directories are
            // created as needed. Directory entries are skipped because files create their own
            // parents.
            file.name.endsWith(".zip") -> ZipFile(file).use { zip ->
                zip.entries().asSequence().filterNot { it.isDirectory }.forEach { entry ->
                    val target = dir.resolve(entry.name).apply { parentFile.mkdirs() }
                    zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                }
            }

            // Only .tgz and .tar.gz reach this branch, because .zip is taken above; tar unpacks
            // them with gzip.
            ARCHIVE_SUFFIXES.any { file.name.endsWith(it) } -> runProcess("tar", "xzf", file.path, "-C", dir.path)
            else -> return
        }

        // Reached only after unpacking. A non-archive file returns early and is kept, while an
        // archive is deleted once its contents are extracted.
        file.delete()
    }
}

/**
 * run also uses these suffixes to decide whether a project URL is downloaded or cloned.
 */
private val ARCHIVE_SUFFIXES = listOf(".zip", ".tgz", ".tar.gz")
