/*
 * Shows a horizontal command bar for editing a chart: a spinner picks one of five commands, a
 * scrolling row collects that command's numeric and checkbox parameters, and a run button passes
 * the parsed values to a callback the host assigns. The spinner always stays as the first child of
 * the parameter row. Each selection removes every later child and runs the matching builder in
 * cmdMap, which adds fresh inputs and rebinds the single shared run button. paramLayout and
 * runButton are created before cmdMap, and the builders only run from init, so every builder can
 * use them.
 */
package ixlalor.rhythmmasterplus.rmpmaker

import android.annotation.SuppressLint
import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast

import ixlalor.rhythmmasterplus.R

/**
 * The bar is a horizontal LinearLayout split by weights: the scrolling parameter area gets 5 parts
 * and the run button 1, so the button takes one sixth of the width.
 */
@SuppressLint("SetTextI18n")
class RmpMakerCommandView : LinearLayout {

    /**
     * Every constructor only forwards to LinearLayout; the property initializers and the init
     * block below run whichever one is used.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    // Holds the command spinner followed by the parameter inputs of the selected command
    private val paramLayout = LinearLayout(context)
    /**
     * One button serves all commands; each builder replaces its click listener, so only the
     * handler of the most recently built command is active.
     */
    private val runButton = Button(context)

    // Each entry builds the parameter inputs of its command and binds the run button
    private val cmdMap = linkedMapOf(
        context.getString(R.string.maker_cmd_clear) to {
            val beatCheckBox = CheckBox(context)
                .also { it.text = context.getString(R.string.maker_beat) }
            // Toggling the beat box either way clears every EditText in the row, so numbers typed
            // under one setting are not kept under the other; checkboxes are left as they are.
            beatCheckBox.setOnCheckedChangeListener { _, _ ->
                for (index in 0 until paramLayout.childCount)
                    (paramLayout.getChildAt(index) as? EditText)?.text?.clear()
            }

            val beatTextView1 = EditText(context).apply {
                setPadding(10, 10, 10, 10)
                // Without TYPE_NUMBER_FLAG_SIGNED this input type does not let the keyboard enter
                // a minus sign, so only non-negative decimals can be typed.
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                hint = context.getString(R.string.maker_from)
                textSize = 14.0f
            }

            val beatTextView2 = EditText(context).apply {
                setPadding(10, 10, 10, 10)
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                hint = context.getString(R.string.maker_to)
                textSize = 14.0f
            }

            val allCheckBox = CheckBox(context).apply {
                text = context.getString(R.string.maker_all)
                // The range inputs only matter when not working on the whole chart
                setOnCheckedChangeListener { _, isChecked ->
                    val state = if (isChecked) View.GONE else View.VISIBLE
                    beatCheckBox.visibility = state
                    beatTextView1.visibility = state
                    beatTextView2.visibility = state
                }
                // This is set after the listener is attached so the listener fires and hides the
                // range inputs at once; the command starts out applying to the whole chart.
                isChecked = true
            }
            allCheckBox.wrapWidth()
            // Child order after the spinner is: all box, beat box, from, to.
            paramLayout.addView(allCheckBox)

            beatCheckBox.wrapWidth()
            paramLayout.addView(beatCheckBox)

            beatTextView1.addParam()
            beatTextView2.addParam()

            runButton.setOnClickListener {
                // With the whole chart chosen the range fields are not read and nulls are passed
                // instead; the beat flag is still forwarded.
                if (allCheckBox.isChecked) {
                    onClear?.invoke(null, null, beatCheckBox.isChecked)
                    return@setOnClickListener
                }
                // A blank or unparsable field yields NaN, which checkParams turns into a hint and
                // an early return.
                val beatTextView1Double = beatTextView1.readNumber()
                val beatTextView2Double = beatTextView2.readNumber()
                if (!checkParams(beatTextView1Double, beatTextView2Double))
                    return@setOnClickListener
                onClear?.invoke(beatTextView1Double, beatTextView2Double, beatCheckBox.isChecked)
            }
        },
        context.getString(R.string.maker_cmd_quantize) to {
            // Builds the same controls as the clear command and in the same order; only the
            // callback differs.
            val beatCheckBox = CheckBox(context)
                .also { it.text = context.getString(R.string.maker_beat) }
            beatCheckBox.setOnCheckedChangeListener { _, _ ->
                for (index in 0 until paramLayout.childCount)
                    (paramLayout.getChildAt(index) as? EditText)?.text?.clear()
            }

            val beatTextView1 = EditText(context).apply {
                setPadding(10, 10, 10, 10)
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                hint = context.getString(R.string.maker_from)
                textSize = 14.0f
            }

            val beatTextView2 = EditText(context).apply {
                setPadding(10, 10, 10, 10)
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                hint = context.getString(R.string.maker_to)
                textSize = 14.0f
            }

            val allCheckBox = CheckBox(context).apply {
                text = context.getString(R.string.maker_all)
                // The range inputs only matter when not working on the whole chart
                setOnCheckedChangeListener { _, isChecked ->
                    val state = if (isChecked) View.GONE else View.VISIBLE
                    beatCheckBox.visibility = state
                    beatTextView1.visibility = state
                    beatTextView2.visibility = state
                }
                isChecked = true
            }
            allCheckBox.wrapWidth()
            paramLayout.addView(allCheckBox)

            beatCheckBox.wrapWidth()
            paramLayout.addView(beatCheckBox)

            beatTextView1.addParam()
            beatTextView2.addParam()

            runButton.setOnClickListener {
                if (allCheckBox.isChecked) {
                    onQuantize?.invoke(null, null, beatCheckBox.isChecked)
                    return@setOnClickListener
                }
                val beatTextView1Double = beatTextView1.readNumber()
                val beatTextView2Double = beatTextView2.readNumber()
                if (!checkParams(beatTextView1Double, beatTextView2Double))
                    return@setOnClickListener
                onQuantize?.invoke(beatTextView1Double, beatTextView2Double, beatCheckBox.isChecked)
            }
        },
        context.getString(R.string.maker_cmd_fill) to {
            // Unlike clear and quantize there is no whole-chart option, so from, to and step must
            // all be filled in.
            val beatCheckBox = CheckBox(context)
                .also { it.text = context.getString(R.string.maker_beat) }
            beatCheckBox.setOnCheckedChangeListener { _, _ ->
                for (index in 0 until paramLayout.childCount)
                    (paramLayout.getChildAt(index) as? EditText)?.text?.clear()
            }
            beatCheckBox.wrapWidth()
            paramLayout.addView(beatCheckBox)

            val beatTextView1 = EditText(context).apply {
                setPadding(10, 10, 10, 10)
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                hint = context.getString(R.string.maker_from)
                textSize = 14.0f
            }
            beatTextView1.addParam()

            val beatTextView2 = EditText(context).apply {
                setPadding(10, 10, 10, 10)
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                hint = context.getString(R.string.maker_to)
                textSize = 14.0f
            }
            beatTextView2.addParam()

            val stepTextView = EditText(context).apply {
                setPadding(10, 10, 10, 10)
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                hint = context.getString(R.string.maker_step)
                textSize = 14.0f
            }
            stepTextView.addParam()

            runButton.setOnClickListener {
                val beatTextView1Double = beatTextView1.readNumber()
                val beatTextView2Double = beatTextView2.readNumber()
                val stepTextViewDouble = stepTextView.readNumber()
                if (!checkParams(
                        beatTextView1Double,
                        beatTextView2Double,
                        stepTextViewDouble
                    )
                ) return@setOnClickListener
                // The values pass through unchanged; for example, from 4, to 0 and step 0.5 reach
                // onFill as 4.0, 0.0, 0.5 with the beat flag last.
                onFill?.invoke(
                    beatTextView1Double,
                    beatTextView2Double,
                    stepTextViewDouble,
                    beatCheckBox.isChecked
                )
            }
        },
        context.getString(R.string.maker_cmd_copy) to {
            // Child order after the spinner is: beat box, from, to, into, mirror box.
            val beatCheckBox = CheckBox(context)
            beatCheckBox.text = context.getString(R.string.maker_beat)
            beatCheckBox.setOnCheckedChangeListener { _, _ ->
                for (index in 0 until paramLayout.childCount)
                    (paramLayout.getChildAt(index) as? EditText)?.text?.clear()
            }
            beatCheckBox.wrapWidth()
            paramLayout.addView(beatCheckBox)

            val beatTextView1 = EditText(context).apply {
                setPadding(10, 10, 10, 10)
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                hint = context.getString(R.string.maker_from)
                textSize = 14.0f
            }
            beatTextView1.addParam()

            val beatTextView2 = EditText(context).apply {
                setPadding(10, 10, 10, 10)
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                hint = context.getString(R.string.maker_to)
                textSize = 14.0f
            }
            beatTextView2.addParam()

            val intoTextView = EditText(context).apply {
                setPadding(10, 10, 10, 10)
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                hint = context.getString(R.string.maker_into)
                textSize = 14.0f
            }
            intoTextView.addParam()

            val mirrorCheckBox = CheckBox(context).also { it.text = context.getString(R.string.maker_mirror) }
            mirrorCheckBox.wrapWidth()
            // The mirror box is a CheckBox, so the beat toggle's clearing loop leaves its state
            // alone.
            paramLayout.addView(mirrorCheckBox)

            runButton.setOnClickListener {
                val beatTextView1Double = beatTextView1.readNumber()
                val beatTextView2Double = beatTextView2.readNumber()
                val into = intoTextView.readNumber()
                if (!checkParams(beatTextView1Double, beatTextView2Double, into))
                    return@setOnClickListener
                // Arguments are ordered from, to, into, beat flag, mirror flag.
                onCopy?.invoke(
                    beatTextView1Double,
                    beatTextView2Double,
                    into,
                    beatCheckBox.isChecked,
                    mirrorCheckBox.isChecked
                )
            }
        },
        context.getString(R.string.maker_cmd_move) to {
            // Builds the same layout as copy, with an offset field in place of into.
            val beatCheckBox = CheckBox(context)
                .also { it.text = context.getString(R.string.maker_beat) }
            beatCheckBox.setOnCheckedChangeListener { _, _ ->
                for (index in 0 until paramLayout.childCount)
                    (paramLayout.getChildAt(index) as? EditText)?.text?.clear()
            }
            beatCheckBox.wrapWidth()
            paramLayout.addView(beatCheckBox)

            val beatTextView1 = EditText(context).apply {
                setPadding(10, 10, 10, 10)
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                hint = context.getString(R.string.maker_from)
                textSize = 14.0f
            }
            beatTextView1.addParam()

            val beatTextView2 = EditText(context).apply {
                setPadding(10, 10, 10, 10)
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                hint = context.getString(R.string.maker_to)
                textSize = 14.0f
            }
            beatTextView2.addParam()

            val offsetTextView = EditText(context).apply {
                setPadding(10, 10, 10, 10)
                inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                hint = context.getString(R.string.maker_offset)
                textSize = 14.0f
            }
            offsetTextView.addParam()

            val mirrorCheckBox = CheckBox(context)
                .also { it.text = context.getString(R.string.maker_mirror) }
            mirrorCheckBox.wrapWidth()
            paramLayout.addView(mirrorCheckBox)

            runButton.setOnClickListener {
                val beatTextView1Double = beatTextView1.readNumber()
                val beatTextView2Double = beatTextView2.readNumber()
                val offset = offsetTextView.readNumber()
                if (!checkParams(beatTextView1Double, beatTextView2Double, offset))
                    return@setOnClickListener
                // Arguments are ordered from, to, offset, beat flag, mirror flag.
                onMove?.invoke(
                    beatTextView1Double,
                    beatTextView2Double,
                    offset,
                    beatCheckBox.isChecked,
                    mirrorCheckBox.isChecked
                )
            }
        }
    )

    init {
        val scrollView = HorizontalScrollView(context).apply {
            // A zero width with weight 5 lets this area and the button (weight 1) share the bar's
            // width in a 5:1 ratio.
            layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 5.0f)
        }
        addView(scrollView)
        paramLayout.orientation = HORIZONTAL
        // A wrap-content width lets the row grow past the visible area so the scroll view can
        // scroll it.
        paramLayout.wrapWidth()
        scrollView.addView(paramLayout)

        runButton.apply {
            text = context.getString(R.string.maker_run)
            layoutParams = LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f)
            // Padding is removed so the label fits the narrow one-sixth column.
            setPadding(0, 0, 0, 0)
        }
        addView(runButton)

        val commandSpinner = Spinner(context)
        // Labels come from the map's keys in the same order as its values, which onItemSelected
        // depends on.
        commandSpinner.adapter = ArrayAdapter(
            context,
            R.layout.item_select, cmdMap.keys.toTypedArray()
        )
        // Replaces the parameter inputs with those of the selected command
        commandSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Keeps only child 0, the spinner. For example, with copy shown there are six
                // children (spinner, beat, from, to, into, mirror), and removeViews(1, 5) leaves
                // just the spinner. This depends on the spinner being added first; otherwise it
                // would be removed too.
                paramLayout.removeViews(1, paramLayout.childCount - 1)
                // The builder adds new inputs to the row and rebinds runButton.
                cmdMap.values.elementAt(position).invoke()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        commandSpinner.wrapWidth()
        // The spinner must be in the row before the manual selection below, so that removeViews(1,
        // …) finds it at index 0.
        paramLayout.addView(commandSpinner)
        // Builds the first command right away so the row and run button work before the spinner
        // reports its initial selection. A later framework report of position 0 just clears and
        // rebuilds the same inputs. The !! relies on the listener assigned just above.
        commandSpinner.onItemSelectedListener!!
            .onItemSelected(commandSpinner, commandSpinner, 0, 0)
    }

    // Actions run by the run button for each command
    var onClear: ((Double?, Double?, Boolean) -> Unit)? = null
    /**
     * These are initialized after init runs, but init never reads them, so the null start value
     * takes effect; they are read only at click time, so assigning them any time after
     * construction works.
     */
    var onQuantize: ((Double?, Double?, Boolean) -> Unit)? = null
    var onFill: ((Double, Double, Double, Boolean) -> Unit)? = null
    var onCopy: ((Double, Double, Double, Boolean, Boolean) -> Unit)? = null
    var onMove: ((Double, Double, Double, Boolean, Boolean) -> Unit)? = null

    /**
     * Trims and parses the field. For example, " 2.5 " gives 2.5, while "" or "." gives NaN, the
     * marker for a missing value.
     */
    private fun EditText.readNumber(): Double {
        return (text.toString().trim().toDoubleOrNull() ?: Double.NaN)
    }

    // Shows a hint and returns false when any parameter is missing
    private fun checkParams(vararg doubles: Double): Boolean {
        // Shows at most one toast per failed click; with no arguments, all returns true and
        // nothing is shown.
        return doubles.all { !it.isNaN() }.also { result ->
            if (result.not()) Toast.makeText(context, R.string.maker_need_params, Toast.LENGTH_SHORT).show()
        }
    }

    private fun View.addParam() {
        // Added without layout params, so the horizontal LinearLayout gives the view its default
        // wrap-content size.
        paramLayout.addView(this)
    }

    private fun View.wrapWidth() {
        // Matches the row's height so checkboxes and the spinner line up with it, while the width
        // wraps the content.
        layoutParams = LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT)
    }
}
