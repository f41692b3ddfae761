/*
 * Shows the latest render of the spec stretched over its box, and turns renderer pixels into a
 * Compose image.
 */
package org.dravonia.grmapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asComposeImageBitmap
import androidx.compose.ui.layout.ContentScale

import org.dravonia.grmapp.RenderSpec
import org.dravonia.grmapp.renderclient.ResponseTexture
import org.dravonia.grmapp.renderclient.render
import org.jetbrains.skia.Bitmap

/**
 * Shows [renderSpec] as the renderer draws it, rendered again whenever the spec changes.
 */
@Composable
fun SceneDisplayRoot(renderSpec: RenderSpec) {
    // produceState restarts its block whenever renderSpec changes and cancels a render still
    // running. The previous image stays until the new one arrives; before the first result nothing
    // is drawn.
    val texture by produceState<ResponseTexture?>(null, renderSpec) { value = render(renderSpec) }
    texture?.let {
        Image(it.toImageBitmap(), "Rendered scene", Modifier.fillMaxSize(), contentScale = ContentScale.FillBounds)
    }
}

fun ResponseTexture.toImageBitmap() = Bitmap().also {
    // allocN32Pixels fixes the layout that installPixels copies into, so the blob must already be
    // in N32 order.
    it.allocN32Pixels(width, height)
    it.installPixels(blob.toByteArray())
}.asComposeImageBitmap()
