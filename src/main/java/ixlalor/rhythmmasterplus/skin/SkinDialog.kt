/*
 * Builds and runs the skin picker dialog. show reads each group's saved skin id from the activity
 * config, parses the skin list from a raw JSON resource, fills a radio list with one button per
 * skin and stacks six ImageViews in a preview area. drawPreview decodes one skin's preview PNG
 * from assets for one group, then sizes and places it on the matching view relative to the panel's
 * scale. SkinSelectListener and the companion drawPreview feed later group and skin choices back
 * into selectedGroup, selectedSkinIds and the previews. show must run before any of them, because
 * it sets the lateinit fields.
 */
package ixlalor.rhythmmasterplus.skin

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RelativeLayout
import com.google.gson.Gson
import ixlalor.rhythmmasterplus.MainActivity
import ixlalor.rhythmmasterplus.R
import ixlalor.rhythmmasterplus.util.logError
import ixlalor.rhythmmasterplus.util.logInfo
import ixlalor.rhythmmasterplus.util.readRawResource
import ixlalor.rhythmmasterplus.view.MaxSizeLinearLayout
import kotlin.math.round

/** 皮肤选择器对话框 */
class SkinDialog {

    /** 皮肤 ID 到单选按钮 ID 的映射 */
    val skinIdToRadioId = HashMap<Int, Int>()
    /**
     * Set by show; drawPreview and the listeners read these lateinit fields, so calling them
     * before show throws.
     */
    lateinit var context: MainActivity
    lateinit var panel: ImageView
    lateinit var note: ImageView
    lateinit var noteFX: ImageView
    lateinit var combo: ImageView
    lateinit var judgement: ImageView
    lateinit var header: ImageView
    lateinit var previewLayout: RelativeLayout
    lateinit var skinPreviews: Array<SkinPreview>
    lateinit var alertDialog: AlertDialog

    /**
     * Preview area width in pixels; the preview width and its 16:9 height are derived from it.
     */
    var widthPx = 0
    /** 预览区左端 (px) */
    var baseX = 0
    /** 预览区宽 (px) */
    var width = 0
    /** 预览区高 (px) */
    var height = 0
    /**
     * Ratio of the panel image width to the preview width, set each time group 0 is drawn and
     * reused to size the header and groups 1 to 4; a 1280 px panel in a 640 px area gives 0.5.
     */
    var scale = 1f
    /** 选定分组 */
    var selectedGroup = 0
    var initialized = false

    /** 选定的皮肤 */
    val selectedSkinIds = IntArray(5)

    /**
     * 重绘指定预览图
     * @param group 分组
     * @param type 标志位，最低位为 1 时改为绘制当前分组
     */
    private fun drawPreview(group: Int, type: Int) {
        // With bit 0 of type set, the group argument is ignored, so drawPreview(x, 3) redraws
        // whichever group is currently selected.
        val skinId = selectedSkinIds[if (type and 1 != 0) selectedGroup else group]
        // An id with no matching skin falls back to the first skin; an empty skin list draws
        // nothing.
        val skin = skinPreviews.firstOrNull { it.id == skinId } ?: skinPreviews.firstOrNull() ?:
            run { return }
        // A skin lacking this group's preview leaves the view showing its previous image.
        if (!skin.containsPreview(if (type and 1 != 0) selectedGroup else group)) return
        val path = skin.previewAssetsPath(if (type and 1 != 0) selectedGroup else group)
        // Decode failures, including running out of memory on a large image, are logged and
        // abandon the redraw.
        var bitmap = try {
            context.resources.assets.open(path).use(BitmapFactory::decodeStream)
        } catch (e: OutOfMemoryError) {
            logInfo("皮肤预览解码内存不足: $path")
            null
        } catch (e: Exception) {
            logError(e)
            null
        } ?: return
        // Each case picks the target view, sets its size from the bitmap times scale and a factor,
        // and sets a translation that centres it on a fixed fraction of the preview area.
        var width = 0; var height = 0; val view: ImageView; var offsetX = 0f; var offsetY = 0f
        when (if (type and 1 != 0) selectedGroup else group) {
            0 -> {
                // The panel fills the area width, so its ratio becomes the scale every other group
                // relies on.
                scale = this.width / bitmap.width.toFloat()
                width = this.width
                height = this.height
                offsetX = baseX.toFloat()
                // The header (preview 5) is drawn only together with the panel, using the new
                // scale; without one it is collapsed to 0 by 0.
                if (skin.containsPreview(5)) {
                    val headerBitmap = try {
                        context.resources.assets.open(skin.previewAssetsPath(5))
                            .use(BitmapFactory::decodeStream)
                    } catch (e: Exception) {
                        logError(e)
                        null
                    }
                    if (headerBitmap != null) {
                        header.setImageBitmap(headerBitmap)
                        header.layoutParams = RelativeLayout.LayoutParams(
                            (headerBitmap.width * scale).toInt(),
                            (headerBitmap.height * scale).toInt()
                        )
                    } else {
                        // 加载失败时隐藏页眉预览
                        header.setImageBitmap(null)
                        header.layoutParams = RelativeLayout.LayoutParams(0, 0)
                    }
                } else {
                    header.setImageBitmap(null)
                    header.layoutParams = RelativeLayout.LayoutParams(0, 0)
                }
                view = panel
            }
            1 -> {
                view = note
                // Example: density 2 gives a 640x360 area; with scale 0.5, a 100 px note becomes
                // 54 px, centred at x 271.36, so offsetX is 244.36 and offsetY is 230.4 - 27 =
                // 203.4.
                width = (bitmap.width * scale * 1.08F).toInt()
                height = (bitmap.height * scale * 1.08F).toInt()
                offsetX = this.width * 0.424F + baseX - width / 2
                offsetY = this.height * 0.64F - height / 2
            }
            2 -> {
                width = (bitmap.width * scale * 0.75F).toInt()
                height = (bitmap.height * scale * 0.75F).toInt()
                offsetX = this.width * 0.6F + baseX - width / 2
                offsetY = this.height * 0.68F - height / 2
                if (skin.previewAlpha) {
                    val px = IntArray(bitmap.width * bitmap.height)
                    bitmap.getPixels(px, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                    for (i in px.indices) {
                        // Alpha is half the sum of R, G and B, capped at 255: grey 100,100,100
                        // gives 150, and white gives 382, then 255; the colour channels are kept.
                        var a = ((px[i] shr 8 and 0xFF) + (px[i] shr 16 and 0xFF) + (px[i] and 0xFF)) / 2
                        // 灰度转为透明度
                        if (a > 255) a = 255
                        px[i] = px[i] and 0xFFFFFF or (a shl 24)
                    }
                    val n = Bitmap.createBitmap(px, bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
                    // The source bitmap is no longer needed once the converted copy exists.
                    if (n != bitmap) bitmap.recycle()
                    bitmap = n
                }
                view = noteFX
            }
            3 -> {
                view = combo
                width = (bitmap.width * scale * 0.8F).toInt()
                height = (bitmap.height * scale * 0.8F).toInt()
                offsetX = this.width * 0.5F + baseX - width / 2
                offsetY = this.height * 0.4F - height / 2
            }
            4 -> {
                view = judgement
                width = (bitmap.width * scale).toInt()
                height = (bitmap.height * scale).toInt()
                offsetX = this.width * 0.5F + baseX - width / 2
                offsetY = this.height * 0.28F - height / 2
            }
            else -> {
                view = header
                offsetX = baseX.toFloat()
            }
        }
        (view.drawable as? BitmapDrawable)?.bitmap?.run {
            // 回收之前的预览
            if (this != bitmap && !isRecycled) recycle()
        }
        // 设置预览
        view.setImageBitmap(bitmap)
        view.layoutParams = RelativeLayout.LayoutParams(width, height)
        // Positions come only from translation, measured from the preview layout's top-left
        // corner.
        view.translationX = offsetX; view.translationY = offsetY
    }

    /**
     * 显示皮肤选择器
     * @param activity 父活动
     */
    fun show(activity: MainActivity) {
        context = activity
        // 320 dp converted to pixels and rounded; density 2.75 gives 880.
        widthPx = round(320 * activity.resources.displayMetrics.density).toInt()
        for (i in 0..4) {
            // A stored value that cannot be read as an int is removed and replaced with skin 1.
            try {
                selectedSkinIds[i] = activity.config.getInt("skin_$i", 1)
            } catch (e: Exception) {
                selectedSkinIds[i] = 1
                val editor = activity.config.edit()
                editor.remove("skin_$i")
                editor.putInt("skin_$i", 1)
                editor.apply()
            }
        }
        // The main root is passed only to supply layout parameters; the layout is not attached
        // there and becomes the dialog's content instead.
        val layout = LayoutInflater.from(activity).inflate(
            R.layout.layout_skin, activity.findViewById<ViewGroup>(R.id.main_root), false
        ) as MaxSizeLinearLayout
        layout.maxHeightDp = 400
        // The dialog is created here but shown only at the end, after every preview is drawn.
        alertDialog = AlertDialog.Builder(activity).setView(layout).create()
        previewLayout = layout.findViewById(R.id.skin_preview_layout)
        // The preview area is widthPx wide with a 16:9 panel; the six previews stack in it.
        baseX = 0
        width = widthPx
        height = widthPx * 9 / 16
        previewLayout.layoutParams.height = height
        panel = ImageView(activity); header = ImageView(activity); note = ImageView(activity)
        noteFX = ImageView(activity); combo = ImageView(activity); judgement = ImageView(activity)
        // Children are drawn in the order they are added, so the panel sits at the bottom, the
        // header just above it, and judgement on top.
        listOf(panel, header, note, noteFX, combo, judgement).forEach(previewLayout::addView)
        val group = layout.findViewById<RadioGroup>(R.id.skin_group)
        val skinChooseGroup = layout.findViewById<RadioGroup>(R.id.skin_choose)
        group.check(R.id.skin_group_panel)
        // 分组选择
        group.setOnCheckedChangeListener(SkinSelectListener(this, skinChooseGroup, 0))
        // 单选按钮布局
        val p = RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        // 皮肤长按处理
        val longClickHandler = ApplyToAllLongClickListener(activity, skinChooseGroup, this)
        // Gson fills one SkinPreview per entry of the raw skins JSON array.
        skinPreviews = Gson().fromJson(
            readRawResource(activity, R.raw.skins), Array<SkinPreview>::class.java)
        // 绘制皮肤选择表
        skinPreviews.forEach {
            val radio = RadioButton(activity)
            radio.layoutParams = p
            radio.text = it.name
            radio.setTextColor(0xFFFFFFFF.toInt())
            radio.setOnLongClickListener(FunctionLongClickListener(longClickHandler))
            skinChooseGroup.addView(radio)
            // radio.id is read after addView because RadioGroup assigns a generated id to id-less
            // children as they are added; a duplicate skin id maps to the last button.
            skinIdToRadioId[it.id] = radio.id
        }
        for (i in 0..4) {
            // 无效皮肤自动切换为首个拥有该分组预览的皮肤
            if (skinIdToRadioId[selectedSkinIds[i]] != null) continue
            // Example: if skin_3 held 7 and no skin has id 7, the first skin with a 14xxx preview
            // number is chosen (14xxx / 1000 - 11 = 3), or 1 if none has one; the new id is saved.
            selectedSkinIds[i] = skinPreviews.firstOrNull { it.containsPreview(i) }?.id ?: 1
            val editor = activity.config.edit()
            editor.putInt("skin_$i", selectedSkinIds[i])
            editor.apply()
        }
        for (i in 0..<skinChooseGroup.childCount) {
            val b = skinChooseGroup.getChildAt(i)
            // Buttons are matched to skins by their text, so with duplicate names the first skin
            // wins; a button with no matching skin is disabled.
            val skin = skinPreviews.firstOrNull { it.name == (b as RadioButton).text.toString() }
            val enable = skin?.containsPreview(selectedGroup) ?: false
            b.isEnabled = enable
        }
        // The button is checked before the mode 1 listener is attached, so this initial check
        // neither saves nor redraws.
        skinIdToRadioId[selectedSkinIds[selectedGroup]]?.let(skinChooseGroup::check)
        // 皮肤选择
        skinChooseGroup.setOnCheckedChangeListener(SkinSelectListener(this, activity, 1))
        // Tapping the preview area opens SkinRandomClickListener's confirmation dialog.
        previewLayout.setOnClickListener(SkinRandomClickListener(activity, skinChooseGroup, this))
        // The panel first: the other groups scale from it.
        for (i in 0..4) drawPreview(i, 0)
        alertDialog.show()
    }

    /**
     * Exposes the private drawPreview to other classes such as SkinSelectListener; selected is
     * passed through as the type flag.
     */
    companion object {
        /**
         * 绘制皮肤预览图片
         * @param dialog 皮肤对话框实例
         * @param group 要绘制的分组
         * @param selected 标志位，最低位为 1 时绘制当前分组
         */
        fun drawPreview(dialog: SkinDialog, group: Int, selected: Int) = dialog.drawPreview(group, selected)
    }
}
