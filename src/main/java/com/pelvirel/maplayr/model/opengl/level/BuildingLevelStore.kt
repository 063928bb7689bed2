/*
 * Keeps the focused building level and the time it was focused; snapshotAt turns the elapsed time
 * into a fade progress from 0 to 1 over 250 ms.
 */
package com.pelvirel.maplayr.model.opengl.level

import com.pelvirel.maplayr.model.map.Building
import com.pelvirel.maplayr.model.map.Level
import com.pelvirel.maplayr.model.state.MapViewState
import java.io.Serializable

data class BuildingLevelState(val building: Building?, val level: Level?) : Serializable

/** A focused building level, faded in from 0 to 1. */
data class BuildingFocusAnimation(val building: Building, val level: Level, val progress: Double)

/**
 * Which building level is focused, and since when.
 */
class BuildingLevelStore {
    private var focus: BuildingLevelState = BuildingLevelState(null, null)
    private var focusedAt = 0L

    val buildingLevelState get() = focus

    fun focusBuildingLevel(focusedBuilding: Building, focusedLevel: Level) {
        focus = BuildingLevelState(focusedBuilding, focusedLevel)
        focusedAt = System.nanoTime()
    }

    fun reset() {
        focus = BuildingLevelState(null, null)
    }

    fun restore(state: MapViewState) {
        focus = state.buildingLevelState
        // Far in the past, so a restored focus reports progress 1 without fading; half of
        // Long.MIN_VALUE keeps nanoTime minus it from overflowing.
        focusedAt = Long.MIN_VALUE / 2
    }

    fun snapshotAt(nanoTime: Long): BuildingFocusAnimation? {
        val building = focus.building ?: return null
        val level = focus.level ?: return null
        // E.g. 125 ms after focusing, 125,000,000 / 250,000,000 gives 0.5; times before the focus
        // clamp to 0.
        return BuildingFocusAnimation(building, level, ((nanoTime - focusedAt).toDouble() / FOCUS_NANOS).coerceIn(0.0, 1.0))
    }

    private companion object {
        const val FOCUS_NANOS = 250_000_000L
    }
}
