// Stand-in for the GRM renderer: draws each body of a request as one vertical band, in its colour or
// with its texture's pixels stretched over the band.
package grm.renderer

import java.io.DataOutputStream
import java.io.ObjectInputStream
import java.net.ServerSocket
import protokt.v1.grm.protobuf.Body
import protokt.v1.grm.protobuf.Material
import protokt.v1.grm.protobuf.RenderConfig

fun main() {
    serve(ServerSocket(System.getProperty("grm.renderer", "localhost:7890").substringAfter(':').toInt()))
}

/** Answers each request: width, height, then the pixels in Skia's N32 (BGRA) layout. */
@Suppress("UNCHECKED_CAST")
fun serve(server: ServerSocket): Nothing {
    while (true) server.accept().use { socket ->
        val input = ObjectInputStream(socket.getInputStream())
        val resolution = (input.readObject() as RenderConfig).resolution
        val bodies = input.readObject() as List<Body>
        val blobs = input.readObject() as Map<Int, ByteArray>
        val (width, height) = resolution.x.toInt() to resolution.y.toInt()
        val n = bodies.size
        val pixels = ByteArray(width * height * 4)
        for (row in 0 until height) for (column in 0 until width) {
            val band = column * n / width
            val at = (row * width + column) * 4
            when (val shader = bodies[band].material.shader) {
                is Material.Shader.Color -> shader.color.run { byteArrayOf(z.toByte(), y.toByte(), x.toByte(), -1) }
                    .copyInto(pixels, at)
                is Material.Shader.Texture -> with(shader.texture) {
                    // column * n % width runs from 0 to width over the band.
                    val u = column * n % width * size.x.toInt() / width
                    val texel = (row * size.y.toInt() / height * size.x.toInt() + u) * 4
                    blobs.getValue(blob.toInt()).copyInto(pixels, at, texel, texel + 4)
                }
                null -> {}
            }
        }
        DataOutputStream(socket.getOutputStream()).run { writeInt(width); writeInt(height); write(pixels) }
    }
}
