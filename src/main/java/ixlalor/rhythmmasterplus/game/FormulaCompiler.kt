/*
 * Compiles an arithmetic formula from a token list into a flat postfix program of integer opcodes,
 * then runs that program as a small stack machine. A compile instance walks the tokens by
 * recursive descent (parseRoot, parseAddSub, parseMulDiv, parseUnary). Each step appends an opcode
 * to stack and a matching float to constants, so the two lists stay index-aligned. computeLimit
 * freezes those lists into arrays and returns a new evaluation instance that also carries a
 * scanned limit. evaluate runs the program for a given t and speed, and returns the caller's
 * fallback on any malformed stack or non-finite result.
 */
package ixlalor.rhythmmasterplus.game

import kotlin.math.E
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.sign
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

class FormulaCompiler {
    /**
     * Read by index pos; the list must end with an END token, because peek and next do no bounds
     * checks.
     */
    private val tokens: List<Token>
    private val constants: ArrayList<Float>
    private val stack: ArrayList<Int>
    private var pos = 0

    /**
     * Opcodes with parallel constants; constantValues[i] is read only for an OP_CONST at index i.
     */
    private val program: IntArray
    private val constantValues: FloatArray
    /**
     * Fixed 64-slot value stack, reused across evaluate calls rather than allocated per call.
     */
    private val evalStack: FloatArray
    /**
     * Set by computeLimit to the most negative t scanned before the formula falls below -800, or
     * to -450.
     */
    var limit: Int

    constructor(program: IntArray, constantValues: FloatArray, limit: Int) {
        tokens = emptyList()
        constants = ArrayList()
        stack = ArrayList()
        this.program = program
        this.constantValues = constantValues
        this.limit = limit
        evalStack = FloatArray(64)
    }

    /**
     * Compile constructor: the program is empty, so evaluate on this instance always returns its
     * fallback.
     */
    constructor(src: String, tokens: ArrayList<Token>) {
        this.tokens = tokens
        constants = ArrayList()
        stack = ArrayList()
        program = IntArray(0)
        constantValues = FloatArray(0)
        evalStack = FloatArray(0)
        limit = 0
    }

    // Steps t backwards from 0 and keeps the last t whose value stays at or above -800;
    // falls back to -450 when the value is not finite or no such point is reached.
    fun computeLimit(): FormulaCompiler {
        // Call after parseRoot. For the formula x (t*2), t=-400 gives -800 and is kept, while
        // t=-402 gives -804 and breaks, so the limit is -400.
        val program = stack.toIntArray()
        val values = constants.toFloatArray()
        val evaluator = FormulaCompiler(program, values, 0)
        var limit = 0
        var t = 0f
        while (true) {
            if (t > -3000f) {
                val v = evaluator.evaluate(t, 2f, Float.NaN)
                if (!v.isInfinite() && !v.isNaN()) {
                    // A formula already below -800 at t=0 leaves limit at 0.
                    if (v < -800f) break
                    limit = t.toInt()
                    t -= 2f
                    continue
                }
            }
            limit = -450
            break
        }
        return FormulaCompiler(program, values, limit)
    }

    fun parseRoot() {
        // An END token at the start, or one not reached after a full expression, raises CErr at
        // that token's position.
        if (peek().kind == Token.END) throw CErr("公式是空的", 0)
        parseAddSub()
        if (peek().kind != Token.END) throw CErr("公式后面还有多余的内容", peek().position)
    }

    fun parseAddSub() {
        // Left-associative: a-b-c emits a b SUB c SUB, that is (a-b)-c.
        parseMulDiv()
        while (peek().kind == Token.OP && (peek().text == "+" || peek().text == "-")) {
            val op = next()
            parseMulDiv()
            emit(if (op.text == "+") OP_ADD else OP_SUB, 0f)
        }
    }

    fun parseMulDiv() {
        parseUnary()
        while (peek().kind == Token.OP && (peek().text == "*" || peek().text == "/" || peek().text == "%")) {
            val op = next()
            parseUnary()
            emit(when (op.text) { "*" -> OP_MUL; "/" -> OP_DIV; else -> OP_MOD }, 0f)
        }
    }

    fun parseUnary() {
        // Unary signs bind looser than ^. For -2^2, parseUnary parses 2 and then ^2, emits POW and
        // then NEG, giving -4.
        if (matchesOperator("-")) { next(); parseUnary(); emit(OP_NEG, 0f) }
        else if (matchesOperator("+")) { next(); parseUnary() }
        else {
            val t = peek()
            when (t.kind) {
                Token.NUMBER -> { next(); emit(OP_CONST, t.value) }
                Token.LPAREN -> {
                    next(); parseAddSub()
                    if (peek().kind != Token.RPAREN) throw CErr("缺少右括号", peek().position)
                    next()
                }
                Token.IDENT -> {
                    next()
                    when (t.text.lowercase()) {
                        "x" -> emit(OP_X, 0f)
                        "t" -> emit(OP_T, 0f)
                        "s" -> emit(OP_S, 0f)
                        "h" -> emit(OP_H, 0f)
                        "pi" -> emit(OP_PI, 0f)
                        "e" -> emit(OP_E, 0f)
                        else -> {
                            // Any other identifier must be a FUNC_NAMES entry (case-insensitive),
                            // followed by a parenthesized, comma-separated argument list whose
                            // count matches ARITY.
                            val fidx = FUNC_NAMES.indexOf(t.text.lowercase())
                            if (fidx < 0) throw CErr("未知的名字：${t.text}", t.position)
                            if (peek().kind != Token.LPAREN) throw CErr("函数 ${t.text} 后面缺少括号", t.position)
                            next()
                            var argc = 0
                            if (peek().kind != Token.RPAREN) {
                                while (true) {
                                    parseAddSub()
                                    argc++
                                    if (peek().kind == Token.COMMA) { next() } else break
                                }
                                if (peek().kind != Token.RPAREN) throw CErr("函数参数里的括号不配对", peek().position)
                                next()
                            } else next()
                            val expect = ARITY[fidx]
                            if (argc != expect) throw CErr("${FUNC_NAMES[fidx]} 需要 $expect 个参数，实际 $argc", t.position)
                            // The opcode is OP_FUNC_BASE plus the table index, so max becomes
                            // 64+18=82; evaluate ignores the float stored with it.
                            emit(OP_FUNC_BASE + fidx, fidx.toFloat())
                        }
                    }
                }
                else -> throw CErr("这里应该是一个数、变量或左括号", t.position)
            }
            // The exponent is parsed by recursing into parseUnary, which makes ^
            // right-associative: 2^3^2 is 2^9.
            if (matchesOperator("^")) {
                next(); parseUnary(); emit(OP_POW, 0f)
            }
        }
    }

    fun matchesOperator(s: String): Boolean {
        val t = peek()
        return t.kind == Token.OP && t.text == s
    }

    fun next(): Token = tokens[pos++]
    fun peek(): Token = tokens[pos]

    fun emit(code: Int, value: Float) {
        // Caps a program at 512 opcodes; constants grows with stack, giving exactly one constant
        // per opcode.
        if (stack.size >= 512) throw CErr("公式太长", 0)
        constants.add(value)
        stack.add(code)
    }

    // Runs the compiled program; returns fallback on stack errors or a non-finite result.
    fun evaluate(t: Float, speed: Float, fallback: Float): Float {
        // x is the scaled position t*speed, while OP_T and OP_S push the raw inputs.
        val x = t * speed
        val prog = program
        val cs = constantValues
        val n = prog.size
        var sp = 0
        var ip = 0
        var s: FloatArray
        while (true) {
            s = evalStack
            if (ip >= n) break
            val code = prog[ip]
            // Opcodes up to OP_E push one value; a full 64-slot stack gives the fallback.
            if (code <= OP_E && sp >= 64) return fallback
            when (code) {
                // cs is indexed by ip, which relies on the one-constant-per-opcode alignment kept
                // by emit.
                OP_CONST -> s[sp++] = cs[ip]
                OP_T -> s[sp++] = t
                OP_X -> s[sp++] = x
                OP_S -> s[sp++] = speed
                OP_H -> s[sp++] = 1080f
                OP_PI -> s[sp++] = PI.toFloat()
                OP_E -> s[sp++] = E.toFloat()
                OP_NEG -> { if (sp < 1) return fallback; s[sp - 1] = -s[sp - 1] }
                // Binary ops fold the top two slots into the lower one and drop one; for a-b, b is
                // on top.
                OP_ADD -> { if (sp < 2) return fallback; s[sp - 2] += s[sp - 1]; sp-- }
                OP_SUB -> { if (sp < 2) return fallback; s[sp - 2] -= s[sp - 1]; sp-- }
                OP_MUL -> { if (sp < 2) return fallback; s[sp - 2] *= s[sp - 1]; sp-- }
                OP_DIV -> { if (sp < 2) return fallback; s[sp - 2] /= s[sp - 1]; sp-- }
                OP_MOD -> { if (sp < 2) return fallback; s[sp - 2] %= s[sp - 1]; sp-- }
                OP_POW -> { if (sp < 2) return fallback; s[sp - 2] = Math.pow(s[sp - 2].toDouble(), s[sp - 1].toDouble()).toFloat(); sp-- }
                else -> {
                    // Codes 14 to 63 give a negative f and fall back. Arguments sit first-deepest,
                    // so a is the last argument, b the one before it, and c the first of three.
                    val f = code - OP_FUNC_BASE
                    if (f !in ARITY.indices) { return fallback }
                    val need = ARITY[f]
                    if (sp < need) return fallback
                    val a = s[sp - 1]
                    val b = if (sp >= 2) s[sp - 2] else 0f
                    val c = if (sp >= 3) s[sp - 3] else 0f
                    val r = when (f) {
                        0 -> sin(a.toDouble()).toFloat()
                        1 -> cos(a.toDouble()).toFloat()
                        2 -> tan(a.toDouble()).toFloat()
                        // Input guards: asin and acos clamp to [-1,1], a negative sqrt input
                        // becomes 0, ln and log clamp to at least 1e-9, and exp caps its input at
                        // 80 so e^80 (about 5.5e34) fits in a Float.
                        3 -> asin(a.toDouble().coerceIn(-1.0, 1.0)).toFloat()
                        4 -> acos(a.toDouble().coerceIn(-1.0, 1.0)).toFloat()
                        5 -> atan(a.toDouble()).toFloat()
                        6 -> sqrt(a.coerceAtLeast(0f).toDouble()).toFloat()
                        7 -> abs(a)
                        8 -> sign(a)
                        9 -> { val v = a.toDouble().coerceAtMost(80.0); exp(v).toFloat() }
                        10 -> ln(a.coerceAtLeast(1e-9f).toDouble()).toFloat()
                        // The name log maps to the base-10 logarithm.
                        11 -> log10(a.coerceAtLeast(1e-9f).toDouble()).toFloat()
                        12 -> floor(a.toDouble()).toFloat()
                        13 -> ceil(a.toDouble()).toFloat()
                        // Math.round on a Float rounds halves upward, so -2.5 becomes -2.
                        14 -> Math.round(a).toFloat()
                        // atan2(y, x) and pow(base, exp) take their first source argument from b
                        // and their second from a.
                        15 -> atan2(b.toDouble(), a.toDouble()).toFloat()
                        16 -> Math.pow(b.toDouble(), a.toDouble()).toFloat()
                        17 -> minOf(b, a)
                        18 -> maxOf(b, a)
                        // clamp(v, lo, hi) orders the bounds itself: clamp(5, 3, 1) clamps to
                        // [1,3] and gives 3.
                        19 -> c.coerceIn(minOf(b, a), maxOf(b, a))
                        else -> return fallback
                    }
                    // The result replaces the deepest argument: with sp=3 and need=3, r goes to
                    // s[0] and sp becomes 1.
                    s[sp - need] = r
                    sp -= need - 1
                }
            }
            ip++
        }
        // Only the top slot is returned.
        if (sp < 1) return fallback
        val v = s[sp - 1]
        return if (v.isInfinite() || v.isNaN()) fallback else v
    }

    companion object {
        /**
         * Push opcodes are 0 to 6, so evaluate's overflow check can test code <= OP_E; codes 7 to
         * 13 are operators.
         */
        const val OP_CONST = 0
        const val OP_T = 1
        const val OP_X = 2
        const val OP_S = 3
        const val OP_H = 4
        const val OP_PI = 5
        const val OP_E = 6
        const val OP_ADD = 8
        const val OP_SUB = 9
        const val OP_MUL = 10
        const val OP_DIV = 11
        const val OP_MOD = 12
        const val OP_POW = 13
        const val OP_NEG = 7
        const val OP_FUNC_BASE = 64
        /**
         * ARITY and FUNC_NAMES are parallel: index i gives a function's name and its argument
         * count.
         */
        val ARITY = intArrayOf(1,1,1,1,1,1,1,1,1,1, 1,1,1,1,1, 2,2,2,2, 3)
        val FUNC_NAMES = arrayOf("sin","cos","tan","asin","acos","atan","sqrt","abs","sign","exp","ln","log","floor","ceil","round","atan2","pow","min","max","clamp")
    }
}
