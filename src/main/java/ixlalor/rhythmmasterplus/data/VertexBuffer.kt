/*
 * Wraps an OpenGL ES vertex array object and its vertex buffer: one constructor creates both and
 * uploads static float data, and the other adopts existing handles without any GL call. Creation
 * needs a current GL context and leaves both objects bound, so any attribute setup that follows is
 * recorded in this VAO.
 */
package ixlalor.rhythmmasterplus.data

import android.opengl.GLES20
import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder

class VertexBuffer {
    val vertexBuffer: Int
    val vertexArray: Int
    var dirty: Boolean

    constructor(vertexData: FloatArray) {
        val buffers = IntArray(2)
        GLES30.glGenVertexArrays(1, buffers, 0)
        GLES20.glGenBuffers(1, buffers, 1)
        vertexArray = buffers[0]
        vertexBuffer = buffers[1]

        // Bind the VAO
        GLES30.glBindVertexArray(vertexArray)

        // Bind the VBO
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBuffer)

        // Copies the vertex data into the vertex buffer.
        val data = ByteBuffer.allocateDirect(vertexData.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        data.put(vertexData)
        // Rewinds after put so that glBufferData reads from the first float.
        data.position(0)
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexData.size * 4, data, GLES20.GL_STATIC_DRAW)

        dirty = false
    }

    constructor(vertexArray: Int, vertexBuffer: Int, dirty: Boolean) {
        this.vertexArray = vertexArray
        this.dirty = dirty
        this.vertexBuffer = vertexBuffer
    }

}
