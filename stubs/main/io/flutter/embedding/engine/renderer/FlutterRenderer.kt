// Stand-in for Flutter's embedding (the host), written for this project's callers.
package io.flutter.embedding.engine.renderer

import android.graphics.SurfaceTexture
import io.flutter.view.TextureRegistry
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** Hands out real SurfaceTextures under ids that count up from 0. */
class FlutterRenderer : TextureRegistry {
    private val nextId = AtomicLong(0)

    override fun createSurfaceTexture(): TextureRegistry.SurfaceTextureEntry {
        val id = nextId.getAndIncrement()
        val texture = SurfaceTexture(id.toInt())
        val released = AtomicBoolean(false)
        return object : TextureRegistry.SurfaceTextureEntry {
            override fun id(): Long = id
            override fun surfaceTexture(): SurfaceTexture = texture
            override fun release() {
                if (released.compareAndSet(false, true)) texture.release()
            }
        }
    }

    companion object {
        @JvmField
        var debugForceSurfaceProducerGlTextures: Boolean = false
    }
}
