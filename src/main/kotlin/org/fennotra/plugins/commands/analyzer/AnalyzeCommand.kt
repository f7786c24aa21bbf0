/*
 * Builds an analyzer result from a project directory. It walks the files, and the first package
 * manager that claims a file resolves it. It merges the packages, applies curations from the
 * chosen providers and writes one result file. Package managers and curation providers are plugins
 * configured from the shared -P options. A failure to resolve one definition file becomes an issue
 * in the result instead of stopping the run.
 */
package org.fennotra.plugins.commands.analyzer

import com.github.ajalt.clikt.parameters.options.multiple
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.choice
import com.github.ajalt.clikt.parameters.types.file

import org.fennotra.analyzer.PackageManagerFactory
import org.fennotra.model.AnalyzerResult
import org.fennotra.model.AnalyzerRun
import org.fennotra.model.Identifier
import org.fennotra.model.OrtResult
import org.fennotra.model.Package
import org.fennotra.model.Project
import org.fennotra.model.yamlMapper
import org.fennotra.plugins.api.PluginDescriptor
import org.fennotra.plugins.api.PluginFactory
import org.fennotra.plugins.commands.api.OrtCommand
import org.fennotra.plugins.packagecurationproviders.api.PackageCurationProviderFactory

class AnalyzeCommand(descriptor: PluginDescriptor) : OrtCommand(descriptor) {
    private val inputDir by option("-i", "--input-dir", help = "The project directory to analyze.")
        .file(mustExist = true, canBeFile = false).required()
    private val outputDir by option("-o", "--output-dir", help = "The directory to write the analyzer result to.")
        .file(canBeFile = false).required()
    /**
     * choice maps each given id to its factory, so an unknown id fails during parsing. Repeating
     * the flag gives several providers, which are applied in the given order.
     */
    private val curationsProviders by option("--curations-provider", help = "The id of a package curation provider.")
        .choice(PluginFactory.getAll<PackageCurationProviderFactory>()).multiple()
    private val pluginOptions by pluginOptions()

    override fun run() {
        // Every registered package manager is created, each with its own ID.NAME options.
        val managers = PluginFactory.getAll<PackageManagerFactory>().values.map { it.create(it.descriptor.configFrom(pluginOptions)) }
        val projects = mutableListOf<Project>()
        val packages = linkedMapOf<Identifier, Package>()
        val issues = mutableListOf<String>()

        // onEnter prunes these directories and everything below them. Sorting fixes the visiting
        // order, so the order of projects and which definition of a package comes first stay the
        // same across runs.
        inputDir.walkTopDown().onEnter { it.name !in setOf(".git", "node_modules", ".build") }.filter { it.isFile }.sorted()
            .forEach { file ->
                val manager = managers.find { it.claims(file) } ?: return@forEach
                val path = file.relativeTo(inputDir).invariantSeparatorsPath
                // The project's path is replaced with the path relative to the input directory,
                // using / separators.
                runCatching { manager.resolveDependencies(file) }.onSuccess { (project, found) ->
                    projects += project.copy(definitionFilePath = path)
                    // putIfAbsent keeps the first package seen for an id, so a duplicate from a
                    // later file is dropped.
                    found.forEach { packages.putIfAbsent(it.id, it) }
                }.onFailure { issues += "$path: ${it.message}" }
            }

        // Providers run in the order given, so a later curation for the same id applies on top of
        // earlier ones. computeIfPresent ignores curations whose id has no package.
        curationsProviders.forEach { factory ->
            factory.create(factory.descriptor.configFrom(pluginOptions)).getPackageCurations(packages.values).forEach { curation ->
                packages.computeIfPresent(curation.id) { _, pkg -> curation.apply(pkg) }
            }
        }

        outputDir.mkdirs()
        val result = AnalyzerResult(projects, packages.values.toList(), issues)
        yamlMapper.writeValue(outputDir.resolve("analyzer-result.yml"), OrtResult(AnalyzerRun(result)))
        echo("Found ${projects.size} projects and ${packages.size} packages, with ${issues.size} issues.")
    }
}
