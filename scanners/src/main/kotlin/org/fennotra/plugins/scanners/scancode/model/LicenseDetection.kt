/*
 * Models a license detection as its list of license entries, deserializable through
 * kotlinx.serialization.
 */
package org.fennotra.plugins.scanners.scancode.model

import kotlinx.serialization.Serializable

@Serializable
internal data class LicenseDetection(
    val matches: List<LicenseEntry>
)
