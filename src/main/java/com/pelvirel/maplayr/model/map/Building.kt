/*
 * Serializable building and level records, so focus survives in saved map-view state.
 */
package com.pelvirel.maplayr.model.map

import java.io.Serializable

data class Level(val id: String, val name: String) : Serializable

data class Building(val id: String, val name: String, val levels: List<Level>) : Serializable
