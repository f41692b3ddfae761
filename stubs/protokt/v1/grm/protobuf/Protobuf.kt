// Stand-in for the classes protokt generates from the GRM renderer's schema: the called members only,
// java.io.Serializable so that the renderer client can carry them to the renderer stand-in.
package protokt.v1.grm.protobuf

import java.io.Serializable

/** Builds a message as `T { field = ... }`. */
open class Builder<T>(private val new: () -> T) {
    operator fun invoke(build: T.() -> Unit): T = new().apply(build)
}

data class UInt2(var x: UInt = 0u, var y: UInt = 0u) : Serializable {
    companion object : Builder<UInt2>(::UInt2)
}

data class UInt3(var x: UInt = 0u, var y: UInt = 0u, var z: UInt = 0u) : Serializable {
    companion object : Builder<UInt3>(::UInt3)
}

data class RenderConfig(var resolution: UInt2 = UInt2()) : Serializable {
    companion object : Builder<RenderConfig>(::RenderConfig)
}

data class Texture(var blob: UInt = 0u, var size: UInt2 = UInt2()) : Serializable {
    companion object : Builder<Texture>(::Texture)
}

data class Material(var shader: Shader? = null) : Serializable {
    sealed class Shader : Serializable {
        data class Color(val color: UInt3) : Shader()
        data class Texture(val texture: protokt.v1.grm.protobuf.Texture) : Shader()
    }

    companion object : Builder<Material>(::Material)
}

data class Body(var material: Material = Material()) : Serializable {
    companion object : Builder<Body>(::Body)
}
