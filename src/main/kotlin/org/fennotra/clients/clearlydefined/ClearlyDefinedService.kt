/*
 * Models a component's coordinates and the definition data that a definitions server returns, and
 * fetches definitions in bulk. Coordinates are rendered as slash-separated text and posted as one
 * JSON list. The JSON reply is read into a map keyed by that same text.
 */
package org.fennotra.clients.clearlydefined

import com.fasterxml.jackson.module.kotlin.readValue

import org.fennotra.utils.common.httpCall
import org.fennotra.utils.common.jsonMapper

enum class ComponentType { GIT, NPM }

data class SourceLocation(
    val type: ComponentType,
    val provider: String,
    val namespace: String? = null,
    val name: String,
    val revision: String,
    val url: String? = null,
    val path: String? = null
)

/** The coordinates `type/provider/namespace/name/revision` of a component, with `-` for no namespace. */
data class Coordinates(val type: ComponentType, val provider: String, val namespace: String?, val name: String, val revision: String) {
    /**
     * The type is the lowercased enum name. Example: NPM, provider npmjs, no namespace, name
     * lodash, revision 4.17.21 gives npm/npmjs/-/lodash/4.17.21.
     */
    override fun toString() = "${type.name.lowercase()}/$provider/${namespace ?: "-"}/$name/$revision"
}

/**
 * Every field down to the score has a default, so a definition that lacks parts in the reply still
 * reads, with no declared license and a total of 0.
 */
data class Definition(val described: Described = Described(), val licensed: Licensed = Licensed())

data class Described(val sourceLocation: SourceLocation? = null, val projectWebsite: String? = null)

data class Licensed(val declared: String? = null, val score: LicensedScore = LicensedScore())

data class LicensedScore(val total: Int = 0)

class ClearlyDefinedService(private val serverUrl: String) {
    /** The definitions that the server holds of [coordinates], by their coordinates as text. */
    fun getDefinitions(coordinates: Collection<Coordinates>): Map<String, Definition> =
        jsonMapper.readValue(httpCall("POST", "$serverUrl/definitions", coordinates.map { it.toString() }).body())
}
