/*
 * Plain mutable holder for one skin's settings. It pairs texture names with integer arrays and
 * holds a few display flags and ratios.
 */
package ixlalor.rhythmmasterplus.skin

/**
 * Defaults are empty strings and empty arrays rather than null. A config whose fields were never
 * filled still reads safely as having no textures.
 */
class SkinConfig {
    var path: String = ""
    var id: Int = 0
    var trackPanel: String = ""
    /**
     * Most texture fields have a matching Vertex IntArray; solista has none.
     */
    var trackPanelVertex = intArrayOf()
    var trackBackground: String = ""
    var trackBackgroundVertex = intArrayOf()
    var trackLines: Array<String> = emptyArray()
    var trackLinesVertex = intArrayOf()
    var keyboard: Array<String> = emptyArray()
    var keyboardVertex = intArrayOf()
    var keyboardKey: Boolean = false
    var keyLight: Array<String> = emptyArray()
    var keyLightVertex = intArrayOf()
    var trackLight: Array<String> = emptyArray()
    var trackLightVertex = intArrayOf()
    var panelLight: String = ""
    var panelLightVertex = intArrayOf()
    var fever: Array<String> = emptyArray()
    var feverVertex = intArrayOf()
    var feverHorizontal: Boolean = false
    var solista: String = ""
    var skinTP: String = ""
    var skinTPVertex = intArrayOf()
    var score: String = ""
    var scoreVertex = intArrayOf()
    var noteCyan: Array<String> = emptyArray()
    var noteCyanVertex = intArrayOf()
    var noteGreen: Array<String> = emptyArray()
    var noteGreenVertex = intArrayOf()
    var noteLine: Array<String> = emptyArray()
    var noteLineVertex = intArrayOf()
    var noteFx: String = ""
    /**
     * noteFxAlpha is the only flag here that defaults to true.
     */
    var noteFxAlpha: Boolean = true
    var noteFxVertex = intArrayOf()
    /**
     * cfr and gfr both default to 0.5.
     */
    var cfr: Double = 0.5
    var gfr: Double = 0.5
    var comboTexture: String = ""
    var comboTextureVertex = intArrayOf()
    var judgementTexture: String = ""
    var judgementTextureVertex = intArrayOf()
}
