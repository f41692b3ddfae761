/*
 * A composable panel with two actions on a material: reset it to a colour shader with all three
 * components at zero, or replace it with a texture the user picks. Neither action changes state
 * directly. Each hands a new material and a blob map to onChange. Picking a texture also clears
 * the shared image state.
 */
package org.dravonia.grmapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.ImageBitmap

import kotlinx.coroutines.CoroutineScope
import kotlinx.io.bytestring.ByteString

import org.dravonia.grmapp.renderclient.ResponseTexture

import protokt.v1.grm.protobuf.Material
import protokt.v1.grm.protobuf.UInt3

class EditableTextureMaterialContent(
    val onChange: (Material, Map<UInt, ByteString>) -> Unit,
    val blobs: Map<UInt, ByteString>,
    val scope: CoroutineScope,
    val image: MutableState<ImageBitmap?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Keying remember on onChange and blobs rebuilds the click lambda only when one of
            // them changes, so it never sends a stale blob map.
            Button(remember(onChange, blobs) {
                {
                    // Reset passes blobs through unchanged, so blobs added for earlier textures
                    // stay in the map.
                    onChange(Material {
                        shader = Material.Shader.Color(UInt3 {
                            x = 0u
                            y = 0u
                            z = 0u
                        })
                    }, blobs)
                }
            }) {
                Text("Reset to Color")
            }
            ImageSelectorButton(scope, onSelectTexture = remember(blobs, onChange) {
                { texture: ResponseTexture ->
                    val nextKey = blobs.nextAvailableKey()
                    // The material is built with the same key the blob is stored under, so it
                    // refers to the entry added here. The key comes from the current map, so it is
                    // taken before adding.
                    onChange(texture.toTextureMaterial(nextKey), blobs + (nextKey to texture.blob))
                    // This runs after onChange, so the cleared image follows the new material.
                    image.value = null
                }
            })
        }
    }
}
