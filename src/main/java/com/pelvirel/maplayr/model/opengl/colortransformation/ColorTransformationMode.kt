package com.pelvirel.maplayr.model.opengl.colortransformation

/** How the map's tile colours are transformed. */
enum class ColorTransformationMode { GRAYSCALE, DARK, HIGH_CONTRAST }
