package shader

import android.content.Context
import android.opengl.GLES20
import android.opengl.Matrix
import ixlalor.rhythmmasterplus.RawResIds
import ixlalor.rhythmmasterplus.util.readRawResource

/**
 * The GL program the play screen draws with, built from the raw skin shaders and left in use.
 * Needs the GL context current on this thread.
 */
class SkinShader(context: Context) {
    val program: Int
    var released = false

    val matrixLocation: Int
    val textureMatrixLocation: Int
    val alphaLocation: Int
    val progressLocation: Int
    val flagLocation: Int
    val offsetLocation: Int
    val modeLocation: Int
    val fxFlagLocation: Int
    val fxFlagBLocation: Int
    val externalTextureLocation: Int
    private val modelLocation: Int

    init {
        val vertex = compile(GLES20.GL_VERTEX_SHADER, readRawResource(context, RawResIds.skin_vertex_shader))
        val fragment = compile(GLES20.GL_FRAGMENT_SHADER, readRawResource(context, RawResIds.skin_fragment_shader))
        program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, vertex)
        GLES20.glAttachShader(program, fragment)
        GLES20.glLinkProgram(program)
        GLES20.glDeleteShader(vertex)
        GLES20.glDeleteShader(fragment)
        GLES20.glUseProgram(program)

        matrixLocation = GLES20.glGetUniformLocation(program, "matrix")
        textureMatrixLocation = GLES20.glGetUniformLocation(program, "textureMatrix")
        alphaLocation = GLES20.glGetUniformLocation(program, "alpha")
        progressLocation = GLES20.glGetUniformLocation(program, "progress")
        flagLocation = GLES20.glGetUniformLocation(program, "flag")
        offsetLocation = GLES20.glGetUniformLocation(program, "offset")
        modeLocation = GLES20.glGetUniformLocation(program, "mode")
        fxFlagLocation = GLES20.glGetUniformLocation(program, "fxFlag")
        fxFlagBLocation = GLES20.glGetUniformLocation(program, "fxFlagB")
        externalTextureLocation = GLES20.glGetUniformLocation(program, "externalTexture")
        modelLocation = GLES20.glGetUniformLocation(program, "model")

        // Skin textures are sampled from unit 0, the video texture from unit 1.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "skin"), 0)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "video"), 1)
        val identity = FloatArray(16)
        Matrix.setIdentityM(identity, 0)
        GLES20.glUniformMatrix4fv(matrixLocation, 1, false, identity, 0)
        GLES20.glUniformMatrix4fv(textureMatrixLocation, 1, false, identity, 0)
        setMatrix(identity)
    }

    private fun compile(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        return shader
    }

    /**
     * Uploads the model matrix, applied before the projection in `matrix`.
     */
    fun setMatrix(matrix: FloatArray) {
        GLES20.glUniformMatrix4fv(modelLocation, 1, false, matrix, 0)
    }

    companion object {
        /**
         * Cuts what is drawn next in clip space: above y = x, right of x = y and below y = z; a 0
         * leaves that side uncut.
         */
        @JvmStatic
        fun setOffset(shader: SkinShader, x: Float = 0f, y: Float = 0f, z: Float = 0f) {
            GLES20.glUniform3f(shader.offsetLocation, x, y, z)
        }
    }
}
