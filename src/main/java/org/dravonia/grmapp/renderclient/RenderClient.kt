/*
 * Renders a spec on an external renderer over TCP and builds the default three-body test scene.
 * Each call opens one connection and writes three Java-serialized objects. It then reads back two
 * big-endian ints, width and height, followed by width × height × 4 pixel bytes.
 */
package org.dravonia.grmapp.renderclient

import java.io.DataInputStream
import java.io.ObjectOutputStream
import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.io.bytestring.ByteString

import org.dravonia.grmapp.RenderSpec
import org.dravonia.grmapp.ui.BodiesBlobs

import protokt.v1.grm.protobuf.Body
import protokt.v1.grm.protobuf.Material
import protokt.v1.grm.protobuf.UInt3

/** Width by height pixels in Skia's N32 layout. */
data class ResponseTexture(val width: Int, val height: Int, val blob: ByteString)

/** Red, green and blue bodies, no blobs. */
fun make_test_scene() = BodiesBlobs(
    listOf(UInt3 { x = 255u }, UInt3 { y = 255u }, UInt3 { z = 255u }).map {
        Body { material = Material { shader = Material.Shader.Color(it) } }
    },
    emptyMap(),
)

/** Renders [spec] on the renderer that the `grm.renderer` setting ("host:port") names. */
suspend fun render(spec: RenderSpec): ResponseTexture = withContext(Dispatchers.IO) {
    val (host, port) = System.getProperty("grm.renderer", "localhost:7890").split(':')
    Socket(host, port.toInt()).use { socket ->
        ObjectOutputStream(socket.getOutputStream()).run {
            writeObject(spec.config)
            writeObject(spec.scene.bodies)
            // Keys go as Int and values as ByteArray. The three writes must stay in this order,
            // since the reader casts each object in turn.
            writeObject(spec.scene.blobs.entries.associate { it.key.toInt() to it.value.toByteArray() })
            flush()
        }
        val input = DataInputStream(socket.getInputStream())
        val width = input.readInt()
        val height = input.readInt()
        // For 512 by 512, readFully waits for all 1,048,576 bytes.
        ResponseTexture(width, height, ByteString(ByteArray(width * height * 4).also(input::readFully)))
    }
}
