/*
 * Edits the materials of a scene's bodies, one tab per body, and converts between Compose colours,
 * UInt3 colours, loaded images and texture materials. EditTabs keeps only the selected tab. Each
 * material edit becomes a fresh RenderSpec, with the selected body replaced and the blob map
 * replaced whole, and goes up through onChange. Texture bodies also get a preview decoded from
 * their blob.
 */
package org.dravonia.grmapp.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.io.bytestring.ByteString

import org.dravonia.grmapp.RenderSpec
import org.dravonia.grmapp.renderclient.ResponseTexture

import protokt.v1.grm.protobuf.Body
import protokt.v1.grm.protobuf.Material
import protokt.v1.grm.protobuf.Texture
import protokt.v1.grm.protobuf.UInt2
import protokt.v1.grm.protobuf.UInt3

/**
 * One tab a body; under the tabs, the editor of the selected body's material. Each edit is handed on
 * as a new spec.
 */
@Composable
fun EditTabs(renderSpec: RenderSpec, onChange: (RenderSpec) -> Unit) {
    var selected by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    val bodies = renderSpec.scene.bodies
    val blobs = renderSpec.scene.blobs
    // An editor's late edit still goes to its own body after a tab switch.
    val index = selected
    // The edited body is rebuilt from the material alone, and the editor's blob map replaces the
    // old one whole, so any blob it leaves out is gone from the new spec.
    val onMaterialChange = { material: Material, newBlobs: Map<UInt, ByteString> ->
        val changed = bodies.toMutableList().also { it[index] = Body { this.material = material } }
        onChange(renderSpec.copy(scene = BodiesBlobs(changed, newBlobs)))
    }
    Column {
        PrimaryTabRow(selected) {
            bodies.indices.forEach { Tab(it == selected, { selected = it }, text = { Text("Body ${it + 1}") }) }
        }
        // Keyed on the tab, so each body's editor starts from that body's own material.
        key(selected) {
            when (val shader = bodies[selected].material.shader) {
                is Material.Shader.Color -> EditableColorMaterialContent(shader, onMaterialChange, blobs, scope)()
                is Material.Shader.Texture -> {
                    // The preview is decoded once per tab from the texture's size and blob, then
                    // cached in this state, which is also handed to the texture editor.
                    val image = remember { mutableStateOf<ImageBitmap?>(null) }
                    val preview = image.value ?: shader.texture.run {
                        ResponseTexture(size.x.toInt(), size.y.toInt(), blobs.getValue(blob)).toImageBitmap()
                    }.also { image.value = it }
                    Image(preview, "Texture", Modifier.weight(1f).fillMaxWidth())
                    EditableTextureMaterialContent(onMaterialChange, blobs, scope, image)()
                }
                null -> {}
            }
        }
    }
}

@Composable
fun ImageSelectorButton(scope: CoroutineScope, onSelectTexture: (ResponseTexture) -> Unit) {
    // The loader runs as a coroutine in the given scope, so the click returns at once.
    Button({ scope.launch(block = ImageSelectorButtonLoader(onSelectTexture)) }) { Text("Select image") }
}

/**
 * Each component is read as 0 to 255, the range that Color.toUInt gives back.
 */
fun toColor(color: UInt3) = Color(color.x.toInt(), color.y.toInt(), color.z.toInt())

/**
 * Scales the 0 to 1 float components to 0 to 255 with rounding: green 0.5 gives 127.5, which
 * rounds to 128. Alpha is dropped.
 */
fun Color.toUInt() = UInt3 {
    x = (red * 255).roundToInt().toUInt()
    y = (green * 255).roundToInt().toUInt()
    z = (blue * 255).roundToInt().toUInt()
}

/** The smallest key, from 0, that the blob map does not hold. */
fun Map<UInt, ByteString>.nextAvailableKey() = generateSequence(0u) { it + 1u }.first { it !in this }

/** A material that shows the texture, whose pixels are the blob under [key]. */
fun ResponseTexture.toTextureMaterial(key: UInt) = Material {
    shader = Material.Shader.Texture(Texture {
        blob = key
        size = UInt2 { x = width.toUInt(); y = height.toUInt() }
    })
}
