package com.pelvirel.maplayr.openGLLayer.texturemanagement

import Y5.TileColorTicket
import com.pelvirel.maplayr.context.MapViewDrawContext
import java.lang.ref.WeakReference

/** A texture to load, by its key. */
data class TextureTicket(val key: String)

/** Textures already made, valid for one map context. */
object TextureRegistry {
    private val loaded = mutableSetOf<String>()

    fun onContextChanged() = loaded.clear()
}

/**
 * A view's queues of texture work. The companion's queues are shared by views that are not
 * attached to a window; the renderer takes work from both.
 */
class TextureManager {
    val stagedTextures = mutableListOf<TextureTicket>()
    val stagedAlphaSupplements = mutableListOf<TextureTicket>()
    val textureTickets = mutableListOf<TextureTicket>()
    val tileColorTransformations = mutableListOf<TileColorTicket>()
    val foregroundDrawTasks = mutableListOf<MapViewDrawContext>()

    fun clearStagingQueues() {
        stagedTextures.clear()
        stagedAlphaSupplements.clear()
    }

    fun enqueueTextures(tickets: List<TextureTicket>) = stagedTextures.addAll(tickets)

    fun enqueueAlphaSupplements(tickets: List<TextureTicket>) = stagedAlphaSupplements.addAll(tickets)

    fun enqueueTextureTicket(ticket: TextureTicket) = textureTickets.add(ticket)

    fun enqueueTileColorTransformation(ticket: TileColorTicket) = tileColorTransformations.add(ticket)

    fun enqueueForegroundDrawTask(drawContext: MapViewDrawContext) = foregroundDrawTasks.add(drawContext)

    companion object {
        val sharedForegroundDrawTasks = mutableListOf<MapViewDrawContext>()
        val weakTextureTickets = mutableListOf<WeakReference<TextureTicket>>()
        val tileTransformationTickets = mutableListOf<TileColorTicket>()

        fun enqueueForegroundDrawTask(drawContext: MapViewDrawContext) = sharedForegroundDrawTasks.add(drawContext)

        /** Dropped if nothing else keeps the ticket by the time the renderer gets to it. */
        fun enqueueWeakTextureTicket(ticket: TextureTicket) = weakTextureTickets.add(WeakReference(ticket))

        fun enqueueTileTransformationTicket(ticket: TileColorTicket) = tileTransformationTickets.add(ticket)
    }
}
