/*
 * Saves the camera, building focus, overlay and map data as one Parcelable by writing each part as
 * a Java-serialized object.
 */
package com.pelvirel.maplayr.model.state

import H5.MapDataState
import android.os.Parcel
import android.os.Parcelable
import com.pelvirel.maplayr.model.opengl.level.BuildingLevelState
import com.pelvirel.positionlayr.model.coordinate.GeographicCoordinate
import java.io.Serializable

/** Where the camera points, how near, and how turned; density is the screen's pixels per dp. */
data class CameraState(val center: GeographicCoordinate, val zoom: Double, val rotation: Double, val density: Float) : Serializable

data class OverlayState(val focusedBuildingId: String?) : Serializable

/**
 * What a map view keeps across its recreation.
 */
data class MapViewState(
    val cameraState: CameraState,
    val buildingLevelState: BuildingLevelState,
    val overlayState: OverlayState,
    val mapDataState: MapDataState
) : Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order must match the read order in createFromParcel; swapping two parts makes
        // the casts there throw ClassCastException.
        parcel.writeSerializable(cameraState)
        parcel.writeSerializable(buildingLevelState)
        parcel.writeSerializable(overlayState)
        parcel.writeSerializable(mapDataState)
    }

    override fun describeContents() = 0

    /**
     * Naming the companion CREATOR exposes the static CREATOR field that Android looks up to
     * rebuild the object.
     */
    companion object CREATOR : Parcelable.Creator<MapViewState> {
        /**
         * The one-argument readSerializable is deprecated on newer Android versions.
         */
        @Suppress("DEPRECATION")
        override fun createFromParcel(parcel: Parcel) = MapViewState(
            parcel.readSerializable() as CameraState,
            parcel.readSerializable() as BuildingLevelState,
            parcel.readSerializable() as OverlayState,
            parcel.readSerializable() as MapDataState
        )

        /**
         * An array of the requested size, every slot null.
         */
        override fun newArray(size: Int) = arrayOfNulls<MapViewState>(size)
    }
}
