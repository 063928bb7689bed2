/*
 * Wraps a location's string key; equal strings give equal, hashable ids.
 */
package b6

import java.io.Serializable

data class LocationId(val value: String) : Serializable
