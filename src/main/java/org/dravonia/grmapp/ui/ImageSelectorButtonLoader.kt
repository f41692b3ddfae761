/*
 * Lets the user choose an image file and turns it into a ResponseTexture for onSelectTexture. If
 * the picker is dismissed, invoke returns without calling back. Otherwise it decodes the bytes off
 * the caller's dispatcher and calls back with the result.
 */
package org.dravonia.grmapp.ui

import io.github.vinceglb.filekit.FileKit
import io.github.vinceglb.filekit.dialogs.FileKitType
import io.github.vinceglb.filekit.dialogs.openFilePicker
import io.github.vinceglb.filekit.readBytes

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.dravonia.grmapp.toResponseTexture
import org.dravonia.grmapp.renderclient.ResponseTexture
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Image

class ImageSelectorButtonLoader(val onSelectTexture: (ResponseTexture) -> Unit) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val imageFile = FileKit.openFilePicker(
            type = FileKitType.Image
        ) ?: return
        // The file is read and decoded to a Skia bitmap on Dispatchers.Default, and then the
        // callback runs back on the caller's context.
        val texture = withContext(Dispatchers.Default) {
            Image.makeFromEncoded(imageFile.readBytes())
                .let { Bitmap.makeFromImage(it) }.toResponseTexture()
        }
        onSelectTexture(texture)
    }
}
