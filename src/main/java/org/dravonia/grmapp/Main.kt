/*
 * Starts the desktop window and defines the spec that passes between editor, display and renderer
 * client, along with the conversion from a Skia bitmap to that client's texture.
 */
package org.dravonia.grmapp

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

import kotlinx.io.bytestring.ByteString

import org.dravonia.grmapp.renderclient.ResponseTexture
import org.dravonia.grmapp.ui.BodiesBlobs
import org.jetbrains.skia.Bitmap

import protokt.v1.grm.protobuf.Material
import protokt.v1.grm.protobuf.RenderConfig

fun main() = application {
    Window(onCloseRequest = ::exitApplication, title = "grmapp") {
        App()
    }
}

/**
 * A scene and the resolution to render it at.
 */
data class RenderSpec(val scene: BodiesBlobs, val config: RenderConfig) {
    /** The same spec without the blobs that no body's texture refers to. */
    fun trimmedBlobs(): RenderSpec {
        // Only bodies with a texture shader give a key; colour bodies give null and drop out, so a
        // scene with no textures trims to an empty map.
        val used = scene.bodies.mapNotNull { (it.material.shader as? Material.Shader.Texture)?.texture?.blob }
        return copy(scene = scene.copy(blobs = scene.blobs.filterKeys { it in used }))
    }
}

fun Bitmap.toResponseTexture() = ResponseTexture(width, height, ByteString(readPixels()!!))
