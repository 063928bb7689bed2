package Y5

import com.pelvirel.maplayr.model.opengl.colortransformation.ColorTransformationMode

/** A tile whose colours are to be transformed. */
data class TileColorTicket(val tileKey: String, val mode: ColorTransformationMode?)
