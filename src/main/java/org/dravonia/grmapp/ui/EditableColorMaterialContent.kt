/*
 * Builds the editing panel for a solid-color material. An HSV picker and a brightness slider share
 * one picker controller, and each color it reports becomes a new color material sent to onChange
 * with the blob map unchanged. An image button can instead turn a chosen texture into a texture
 * material, with its blob stored under a fresh key.
 */
package org.dravonia.grmapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.github.skydoves.colorpicker.compose.BrightnessSlider
import com.github.skydoves.colorpicker.compose.ColorEnvelope
import com.github.skydoves.colorpicker.compose.rememberColorPickerController
import com.github.skydoves.colorpicker.compose.HsvColorPicker

import kotlinx.coroutines.CoroutineScope
import kotlinx.io.bytestring.ByteString

import org.dravonia.grmapp.renderclient.ResponseTexture

import protokt.v1.grm.protobuf.Material

/**
 * Implements a composable function type, so an instance can be passed wherever content is
 * expected; all inputs are fixed at construction.
 */
internal class EditableColorMaterialContent(
    private val colorMaterial: Material.Shader.Color,
    private val onChange: (Material, Map<UInt, ByteString>) -> Unit,
    private val blobs: Map<UInt, ByteString>,
    private val scope: CoroutineScope,
) : @Composable
() -> Unit {
    @Composable
    override fun invoke() {
        val colorPickerController = rememberColorPickerController()

        // Set on every recomposition; it debounces color reports by 100 ms so dragging does not
        // call onChange for each small move.
        colorPickerController.debounceDuration = 100L

        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            val composeColor = toColor(colorMaterial.color)
            // Keyed on onChange and blobs, so the same lambda is reused until either changes; the
            // new material carries only the picked color.
            val callback = remember(onChange, blobs) {
                { colorEnvelope: ColorEnvelope ->
                    onChange(
                        Material { shader = Material.Shader.Color(colorEnvelope.color.toUInt()) },
                        blobs,
                    )
                }
            }
            HsvColorPicker(
                modifier = Modifier.weight(6f),
                controller = colorPickerController,
                initialColor = composeColor,
                onColorChanged = callback,
            )

            // Drives the shared controller, so brightness changes also reach the picker's
            // callback.
            BrightnessSlider(
                controller = colorPickerController,
                initialColor = composeColor,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(10.dp)
                    .height(35.dp),
            )

            // One fresh key serves both the texture material and the new blob entry, keeping them
            // matched; a new map is built with plus, leaving blobs untouched.
            val onSelectTexture = remember(blobs, onChange) {
                { texture: ResponseTexture ->
                    val nextKey = blobs.nextAvailableKey()

                    onChange(
                        texture.toTextureMaterial(nextKey),
                        blobs + (nextKey to texture.blob)
                    )
                }
            }

            ImageSelectorButton(scope, onSelectTexture)
        }
    }

}
