/*
 * Builds the program's entry point. The root command gets one subcommand from each command factory
 * that the service loader finds, and main passes the arguments to it to parse and dispatch.
 */
package org.fennotra.cli

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.core.Context
import com.github.ajalt.clikt.core.main
import com.github.ajalt.clikt.core.subcommands

import org.fennotra.plugins.api.PluginConfig
import org.fennotra.plugins.api.PluginFactory
import org.fennotra.plugins.commands.api.OrtCommandFactory

/** The root command, with a subcommand from each registered [OrtCommandFactory]. */
class FennotraCommand : CliktCommand("fennotra") {
    init {
        // Each factory gets empty options and secrets, so command plugins receive no plugin
        // configuration from here.
        subcommands(PluginFactory.getAll<OrtCommandFactory>().values.map { it.create(PluginConfig(emptyMap(), emptyMap())) })
    }

    override fun help(context: Context) = "Analyse a software project's dependencies and work on the result."

    override fun run() = Unit
}

fun main(args: Array<String>) = FennotraCommand().main(args)
