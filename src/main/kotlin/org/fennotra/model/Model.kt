/*
 * Defines the result document that the commands pass between them, and the YAML mapper reads and
 * writes it. An analyzer run fills projects, packages and issues. Later commands add an advisor or
 * scanner run beside it by copying the result. Identifiers travel as single colon-joined strings,
 * and curations overlay package fields wherever they give a value.
 */
package org.fennotra.model

import com.fasterxml.jackson.annotation.JsonCreator
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonValue
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.PropertyNamingStrategies
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper
import com.fasterxml.jackson.module.kotlin.kotlinModule

/** Reads and writes the result file. */
val yamlMapper: YAMLMapper = YAMLMapper.builder().addModule(kotlinModule())
    .propertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
    .defaultPropertyInclusion(JsonInclude.Value.construct(JsonInclude.Include.NON_EMPTY, JsonInclude.Include.ALWAYS))
    .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
    .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER)
    .enable(YAMLGenerator.Feature.MINIMIZE_QUOTES).build()

/**
 * Every run is optional, so one type serves each stage. Because the mapper uses NON_EMPTY
 * inclusion, a null run is left out when written.
 */
data class OrtResult(val analyzer: AnalyzerRun? = null, val advisor: AdvisorRun? = null, val scanner: ScannerRun? = null)

data class AnalyzerRun(val result: AnalyzerResult)

data class AnalyzerResult(
    val projects: List<Project> = emptyList(),
    val packages: List<Package> = emptyList(),
    val issues: List<String> = emptyList()
)

/** Written as `type:namespace:name:version`. */
data class Identifier(val type: String, val namespace: String, val name: String, val version: String) {
    // The identifier is written as its colon-joined text rather than as an object with fields.
    @JsonValue
    override fun toString() = "$type:$namespace:$name:$version"

    companion object {
        /**
         * The limit of 4 keeps any further colons in the version: Maven:org.x:lib:1.0:rc gives
         * version 1.0:rc. Text with fewer than four parts throws IndexOutOfBoundsException.
         */
        @JsonCreator
        @JvmStatic
        fun parse(coordinates: String) = coordinates.split(":", limit = 4).let { Identifier(it[0], it[1], it[2], it[3]) }
    }
}

/**
 * The analyzer command replaces definitionFilePath with the path relative to its input directory.
 */
data class Project(
    val id: Identifier,
    val definitionFilePath: String,
    val declaredLicenses: Set<String> = emptySet(),
    val scopes: List<Scope> = emptyList()
)

data class Scope(val name: String, val dependencies: List<PackageReference> = emptyList())

/**
 * References nest to form the dependency tree under each scope, and the tree points to packages
 * only by id.
 */
data class PackageReference(val id: Identifier, val dependencies: List<PackageReference> = emptyList())

data class Package(
    val id: Identifier,
    val declaredLicenses: Set<String> = emptySet(),
    val concludedLicense: String? = null,
    val homepageUrl: String = "",
    val sourceArtifact: RemoteArtifact? = null,
    val vcs: VcsInfo? = null
)

/**
 * An empty url and Hash.NONE mean no artifact data. NON_EMPTY inclusion leaves the empty strings
 * out of the written file.
 */
data class RemoteArtifact(val url: String = "", val hash: Hash = Hash.NONE)

data class Hash(val value: String = "", val algorithm: String = "") {
    companion object {
        val NONE = Hash("", "")
    }
}

enum class VcsType { GIT }

data class VcsInfo(val type: VcsType, val url: String = "", val revision: String = "", val path: String = "")

/**
 * Every field is nullable, so a curation names only what it changes; null keeps the package's
 * value.
 */
data class VcsInfoCurationData(
    val type: VcsType? = null,
    val url: String? = null,
    val revision: String? = null,
    val path: String? = null
)

data class PackageCurationData(
    val concludedLicense: String? = null,
    val homepageUrl: String? = null,
    val sourceArtifact: RemoteArtifact? = null,
    val vcs: VcsInfoCurationData? = null
)

/**
 * Each non-null field of data replaces the package's field, and null keeps it. apply does not
 * compare ids; the analyzer matches a curation to its package by id before calling it.
 */
data class PackageCuration(val id: Identifier, val data: PackageCurationData) {
    /** The [pkg] with the fields that this curation sets replaced. */
    fun apply(pkg: Package) = pkg.copy(
        concludedLicense = data.concludedLicense ?: pkg.concludedLicense,
        homepageUrl = data.homepageUrl ?: pkg.homepageUrl,
        sourceArtifact = data.sourceArtifact ?: pkg.sourceArtifact,
        vcs = data.vcs?.let {
            // VCS data merges field by field. A missing field falls back to the package's VCS,
            // then to GIT or an empty string. Example: a curation with only a url, on a package
            // without VCS, gives a GIT entry with that url and an empty revision and path.
            VcsInfo(
                it.type ?: pkg.vcs?.type ?: VcsType.GIT,
                it.url ?: pkg.vcs?.url.orEmpty(),
                it.revision ?: pkg.vcs?.revision.orEmpty(),
                it.path ?: pkg.vcs?.path.orEmpty()
            )
        } ?: pkg.vcs
    )
}

/**
 * The advise command puts only packages with at least one vulnerability in this map.
 */
data class AdvisorRun(val results: Map<Identifier, List<Vulnerability>>)

data class Vulnerability(val id: String, val summary: String = "", val references: List<String> = emptyList())

data class ScannerRun(val scanResults: List<ScanResult> = emptyList())

data class ScanResult(val scanner: ScannerDetails, val additionalData: Map<String, String> = emptyMap())

data class ScannerDetails(val name: String, val version: String = "")
