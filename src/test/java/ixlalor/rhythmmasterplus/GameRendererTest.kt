/*
 * Checks how the game renderer places and fades skin quads, using a Robolectric shadow of GLES20
 * that records uniform uploads and draw calls in static maps. Each glDrawArrays call is logged
 * with its first vertex and with the model matrix and progress value in force at that moment. A
 * test can therefore run one frame and then read where a given quad was drawn. The maps live in a
 * companion object shared by every test and are emptied before each one. Other tests load skins
 * through a replaced Resources, compare shader uniform precisions, and move and resize the panel.
 */
package ixlalor.rhythmmasterplus

import android.content.ContextWrapper
import android.content.res.Resources
import android.opengl.GLES20
import android.opengl.Matrix
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import ixlalor.rhythmmasterplus.skin.SkinConfig
import ixlalor.rhythmmasterplus.skin.SkinRenderer
import ixlalor.rhythmmasterplus.util.readRawResource
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLES20

/** The host's GL stand-in, also recording each draw with the model matrix it was drawn with. */
@Implements(GLES20::class)
class RecordingGles : ShadowGLES20() {
    /**
     * Static, so the shadow's static methods and the tests see the same maps. Their contents
     * persist from test to test until clear() empties them.
     */
    companion object {
        /**
         * Maps a uniform name to its location. Each new name gets the next number from 1, so a
         * location depends only on the order in which names are first asked for within a test.
         */
        val uniforms = HashMap<String, Int>()
        val matrices = HashMap<Int, FloatArray>()
        /**
         * One entry per glDrawArrays call, in call order. Each entry holds the first vertex index
         * and the model matrix uploaded last, or null if there is none.
         */
        val draws = ArrayList<Pair<Int, FloatArray?>>()
        /**
         * Holds the last value set for each location by glUniform1f.
         */
        val floats = HashMap<Int, Float>()
        /**
         * Holds the progress uniform at the last draw from each first vertex. A later draw from
         * the same vertex replaces it.
         */
        val progressAt = HashMap<Int, Float?>()

        @JvmStatic @Implementation
        fun glGetUniformLocation(program: Int, name: String): Int = uniforms.getOrPut(name) { uniforms.size + 1 }

        @JvmStatic @Implementation
        fun glUniformMatrix4fv(location: Int, count: Int, transpose: Boolean, value: FloatArray, offset: Int) {
            // Copies the 16 floats starting at offset, so a later change to the caller's array
            // does not alter what an earlier draw recorded.
            matrices[location] = value.copyOfRange(offset, offset + 16)
        }

        @JvmStatic @Implementation
        fun glUniform1f(location: Int, x: Float) {
            floats[location] = x
        }

        @JvmStatic @Implementation
        fun glDrawArrays(mode: Int, first: Int, count: Int) {
            // The model matrix is looked up at draw time, so each draw records whatever matrix was
            // uploaded most recently, even if an earlier quad uploaded it.
            draws.add(first to matrices[uniforms["model"]])
            progressAt[first] = floats[uniforms["progress"]]
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingGles::class])
class GameRendererTest {
    private val prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())

    @Before
    fun clear() {
        // Emptying uniforms also restarts location numbering, so lookups in one test do not shift
        // locations in the next.
        RecordingGles.uniforms.clear(); RecordingGles.matrices.clear(); RecordingGles.draws.clear()
        RecordingGles.floats.clear(); RecordingGles.progressAt.clear()
    }

    /** Where the frame drawn at play position [now] puts the centre of lane 1's tap note quad. */
    private fun noteCentreAt(activity: GameActivity, now: Int): FloatArray {
        activity.rmpGame.playPosition = now
        // Clearing the draws first lets single() below find exactly one draw of the quad in this
        // frame. It fails if the quad is drawn zero times or more than once.
        RecordingGles.draws.clear()
        activity.gameView.renderer.onDrawFrame(testGl)
        // Quad 27 is lane 1's tap note, centred at x = 1250 - 205 on the 555 hit line.
        val model = RecordingGles.draws.single { it.first == 27 * 4 }.second!!
        val out = FloatArray(4)
        // Applies the recorded model matrix to the quad's centre in its own coordinates. Only x
        // and y are returned.
        Matrix.multiplyMV(out, 0, model, 0, floatArrayOf(1045f, 555f, 0f, 1f), 0)
        return floatArrayOf(out[0], out[1])
    }

    @Test
    fun noteGeometryFollowsTheFallCurve() {
        writeSong("geo", 3000) { addNote(1, 2000) }
        val activity = startGame(gameIntent("geo"))
        assertEquals("Gameplay/Judgement/classic", activity.gameView.renderer.layout.assetPath)
        // Default curve: y = 1080 - 432000 / (t + 400), scaled by 1 - y / 1080 towards (1250, 555).
        assertArrayEquals(floatArrayOf(1250f - 205f / 6, 555f + 900f), noteCentreAt(activity, 0), 0.01f)
        assertArrayEquals(floatArrayOf(1250f - 205f * 4 / 9, 555f + 600f), noteCentreAt(activity, 1500), 0.01f)
    }

    @Test
    fun fallFormulaAndPickedSkin() {
        // With these three preferences, the test expects the formula curve in place of the default
        // one and the neon judgement layout.
        prefs.edit().putInt("gameFallType", 2).putString("gameFallFormula", "x / 4").putInt("skin_4", 2).commit()
        writeSong("formula", 3000) { addNote(1, 2000) }
        val activity = startGame(gameIntent("formula"))
        assertEquals("Gameplay/Judgement/neon", activity.gameView.renderer.layout.assetPath)
        // At play position 200, t = 1800, so x / 4 gives y = 450 and a factor of 1 - 450/1080 =
        // 7/12.
        assertArrayEquals(floatArrayOf(1250f - 205f * 7 / 12, 555f + 450f), noteCentreAt(activity, 200), 0.01f)
    }

    @Test
    fun backgroundOpacityFadesTheSkinsTrackBackground() {
        prefs.edit().putInt("gameBgAlpha", 40).commit()
        writeSong("bg", 3000) { addNote(1, 2000) }
        startGame(gameIntent("bg")).gameView.renderer.onDrawFrame(testGl)
        // Quad 2, the shipped skin's track background, is drawn at 40% of the panel's (quad 1) opacity.
        val panel = RecordingGles.progressAt[4]!!
        assertEquals(0.4f * panel, RecordingGles.progressAt[8]!!, 0.001f)
        // Quad 3 keeps exactly the panel's opacity, so gameBgAlpha fades only quad 2.
        assertEquals(panel, RecordingGles.progressAt[12]!!, 0f)
    }

    @Test
    fun skinWithoutKeyboardKeysLoadedAfterOneWithThem() {
        val app = RuntimeEnvironment.getApplication()
        val shipped = readRawResource(app, RawResIds.skins)
        val keyed = Gson().fromJson(shipped, Array<SkinConfig>::class.java)
            .onEach { it.keyboardKey = true; it.keyboardVertex = it.keyLightVertex }
        // Every shipped skin is serialised again with a keyboard key whose vertices are copied
        // from its key light.
        var skins = Gson().toJson(keyed)
        // The anonymous Resources returns the current text of skins for any raw id. The lambda
        // reads the var on each call, so reassigning skins changes what the next loadSkin reads.
        val resources = object : Resources(app.assets, app.resources.displayMetrics, app.resources.configuration) {
            override fun openRawResource(id: Int) = skins.byteInputStream()
        }
        val layout = SkinRenderer(object : ContextWrapper(app) { override fun getResources() = resources })
        layout.loadSkin(4, prefs)
        // The second load reads the unmodified shipped list.
        skins = shipped
        layout.loadSkin(4, prefs)
        // The keyboard-key flag from the first load must not carry over to a skin without one.
        assertFalse(layout.hasKeyboardKey)
    }

    @Test
    fun skinShadersDeclareSharedUniformsWithOnePrecision() {
        // GLSL ES 3.00 links a uniform of both stages only at one precision. Unqualified, it is highp
        // in the vertex shader and mediump (int, and float as set) in the fragment shader.
        fun precisions(id: Int, default: String) = readRawResource(RuntimeEnvironment.getApplication(), id).lines()
            .filter { it.startsWith("uniform ") }
            .associate { it.trimEnd(';').substringAfterLast(' ') to (Regex("highp|mediump|lowp").find(it)?.value ?: default) }
        // Each map pairs a uniform name with its precision. The name is the last word of the line
        // before ';'. Only lines beginning with "uniform " count, and an unqualified uniform takes
        // the stage default.
        val vertex = precisions(RawResIds.skin_vertex_shader, "highp")
        val fragment = precisions(RawResIds.skin_fragment_shader, "mediump")
        // Only uniforms declared in both shaders are compared, and each must carry the same
        // precision in both.
        assertEquals(fragment.filterKeys { it in vertex }, vertex.filterKeys { it in fragment })
    }

    @Test
    fun panelAndSurfaceMoveThePlayfield() {
        prefs.edit().putInt("panelX", 500).putInt("panelY", 600).commit()
        writeSong("panel", 3000) { addNote(1, 2000) }
        val activity = startGame(gameIntent("panel"))
        val renderer = activity.gameView.renderer
        renderer.onDrawFrame(testGl)
        val corner = FloatArray(4)
        // mvp2Matrix maps the panel corner at (panelX, panelY) = (500, 600) to clip-space
        // bottom-left (-1, -1).
        Matrix.multiplyMV(corner, 0, renderer.mvp2Matrix, 0, floatArrayOf(500f, 600f, 0f, 1f), 0)
        assertArrayEquals(floatArrayOf(-1f, -1f), corner.copyOf(2), 0.001f)
        // Width doubles up to the full 2500; the 900 height is raised to the 1000 minimum.
        renderer.setPanelSize(2f, 1f)
        // setPanelSize updates mvp2Matrix without another frame being drawn, and the corner moves
        // to (0, 500).
        Matrix.multiplyMV(corner, 0, renderer.mvp2Matrix, 0, floatArrayOf(0f, 500f, 0f, 1f), 0)
        assertArrayEquals(floatArrayOf(-1f, -1f), corner.copyOf(2), 0.001f)
        // onSurfaceChanged passes the surface size on to the game session's view size.
        renderer.onSurfaceChanged(testGl, 500, 300)
        assertEquals(500 to 300, activity.rmpGame.viewWidth to activity.rmpGame.viewHeight)
    }
}
