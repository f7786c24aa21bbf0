package org.fennotra.analyzer

import java.io.File

import org.fennotra.model.Package
import org.fennotra.model.Project
import org.fennotra.plugins.api.Plugin
import org.fennotra.plugins.api.PluginFactory

interface PackageManager : Plugin {
    /** Whether [definitionFile] is one that this package manager reads. */
    fun claims(definitionFile: File): Boolean

    /** The project that [definitionFile] defines, and its packages. */
    fun resolveDependencies(definitionFile: File): Pair<Project, List<Package>>
}

interface PackageManagerFactory : PluginFactory<PackageManager>
