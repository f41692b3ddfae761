/*
 * Checks rendering end to end against a local server started per call, the blob helpers, and what
 * the material editor does to a spec. The spec field is Compose state. EditTabs, set on the test
 * rule, reads it and writes each change back, and the assertions read it afterwards.
 */
package org.dravonia.grmapp

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.v2.createComposeRule
import androidx.compose.ui.unit.dp
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.io.bytestring.ByteString
import org.dravonia.grmapp.renderclient.*
import org.dravonia.grmapp.ui.*
import org.jetbrains.skia.*
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import protokt.v1.grm.protobuf.*

class AppTest {
    @get:Rule
    val rule = createComposeRule()
    private var spec by mutableStateOf(RenderSpec(make_test_scene(), RenderConfig {}))

    private fun colors() = spec.scene.bodies.map { (it.material.shader as Material.Shader.Color).color }

    // Through the renderer stand-in, one pixel high, in N32: blue, green, red, alpha.
    private fun pixels(scene: BodiesBlobs, width: UInt) = runBlocking {
        // Port 0 gets a free port from the system. The property is set before render reads it, and
        // the daemon thread does not hold the JVM open.
        val server = ServerSocket(0)
        thread(isDaemon = true) { grm.renderer.serve(server) }
        System.setProperty("grm.renderer", "localhost:${server.localPort}")
        render(RenderSpec(scene, RenderConfig { resolution = UInt2 { x = width; y = 1u } })).blob.toByteArray().toList()
    }

    @Test
    fun rendersABandABody() {
        // Three bodies over three pixels give one pixel each: red as 0, 0, 255, 255, then green,
        // then blue. Each 255 reads back as -1 in a signed Byte.
        assertEquals(listOf<Byte>(0, 0, -1, -1, 0, -1, 0, -1, -1, 0, 0, -1), pixels(make_test_scene(), 3u))
    }

    @Test
    fun rendersATextureFromAnImageFile() {
        val surface = Surface.makeRasterN32Premul(2, 1)
        // A 2 by 1 image, red on the left and white on the right, is encoded to PNG and decoded
        // again, as a loaded file would be.
        surface.canvas.clear(Color.WHITE).drawRect(Rect(0f, 0f, 1f, 1f), Paint().apply { color = Color.RED })
        val file = surface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes
        val texture = Bitmap.makeFromImage(Image.makeFromEncoded(file)).toResponseTexture()
        val key = spec.scene.blobs.nextAvailableKey()
        val bodies = listOf(Body { material = texture.toTextureMaterial(key) }) + spec.scene.bodies
        val red = listOf<Byte>(0, 0, -1, -1)
        // Four bodies over 8 pixels give 2 pixels per band. The texture band spreads its 2 texels
        // over those 2 pixels, so the first 12 bytes are red, white, then the red body.
        assertEquals(red + List(4) { -1 } + red, pixels(BodiesBlobs(bodies, mapOf(key to texture.blob)), 8u).take(12))
    }

    @Test
    fun trimmedBlobsKeepsTexturesBlobsAndNextKeyFillsGaps() {
        val blobs = mapOf(0u to ByteString(0), 2u to ByteString(2), 3u to ByteString(3))
        assertEquals(1u, blobs.nextAvailableKey())
        val body = Body { material = ResponseTexture(1, 1, ByteString(2)).toTextureMaterial(2u) }
        // Keys 0 and 3 belong to no body and are dropped; 2 is the only texture's blob.
        val trimmed = spec.copy(BodiesBlobs(spec.scene.bodies + body, blobs)).trimmedBlobs()
        assertEquals(mapOf(2u to ByteString(2)), trimmed.scene.blobs)
    }

    @Test
    fun colourPickerEditsTheSelectedBody() {
        rule.setContent { Box(Modifier.size(300.dp, 600.dp)) { EditTabs(spec) { spec = it } } }
        val (red, green, blue) = colors()
        val clickAt = { x: Int, y: Int -> rule.onRoot().performTouchInput { click(Offset(x.dp.toPx(), y.dp.toPx())) } }
        clickAt(150, 263) // the wheel's middle: white
        rule.waitUntil { colors()[0] != red }
        val white = colors()[0]
        rule.onNodeWithText("Body 2").performClick()
        clickAt(150, 515) // the brightness slider's middle: body 2's own colour at half brightness
        rule.waitUntil { colors()[1] != green }
        // Body 1 stays white, body 3 is untouched, and body 2 keeps only its green, scaled down.
        assertEquals(listOf(white, UInt3 { y = colors()[1].y }, blue), colors())
        // The delta of 32 accepts 96 to 160.
        assertEquals(128.0, colors()[1].y.toDouble(), 32.0)
    }

    @Test
    fun resetToColorKeepsTheBlobs() {
        val blobs = mapOf(0u to ByteString(1, 2, 3, 4))
        val body = Body { material = ResponseTexture(1, 1, blobs.getValue(0u)).toTextureMaterial(0u) }
        spec = spec.copy(BodiesBlobs(listOf(body), blobs))
        rule.setContent { EditTabs(spec) { spec = it } }
        rule.onNodeWithText("Reset to Color").performClick()
        rule.waitForIdle()
        // The reset gives a black colour material, and the blob map comes back unchanged.
        assertEquals(listOf(UInt3 {}), colors())
        assertEquals(blobs, spec.scene.blobs)
    }
}
