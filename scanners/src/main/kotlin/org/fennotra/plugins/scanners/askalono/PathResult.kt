/*
 * Pairs a float score with a license result, decoded via kotlinx serialization.
 */
package org.fennotra.plugins.scanners.askalono

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonIgnoreUnknownKeys

/**
 * Unknown JSON keys are skipped rather than failing decoding.
 */
@Serializable
@JsonIgnoreUnknownKeys
data class PathResult(val score: Float, val license: LicenseResult)
