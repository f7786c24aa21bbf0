package org.fennotra.plugins.commands.api.utils

import java.io.File

/** The types of the values of a group of mutually exclusive options. */
sealed interface GroupTypes {
    data class FileType(val file: File) : GroupTypes

    data class StringType(val string: String) : GroupTypes
}
