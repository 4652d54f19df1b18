package ixlalor.rhythmmasterplus.skin

/** 皮肤预览数据实体 */
class SkinPreview {
    /** 皮肤 ID */
    var id: Int = 0
    /** 皮肤名称 */
    var name: String = ""
    /** 皮肤路径 */
    var path: String = ""
    /** 是否将音符特效预览的灰度转为透明度 */
    var previewAlpha = false
    /** 皮肤拥有的预览编号 */
    var preview = intArrayOf()

    /**
     * 检查皮肤是否有对应分组的预览
     * @param group 分组（面板、音符等）
     */
    fun containsPreview(group: Int): Boolean {
        // Preview numbers encode their group in the thousands: group = number / 1000 - 11, so
        // 12003 belongs to group 1. Group 5 is the header.
        for (i in preview) if (i / 1000 - 11 == group) return true
        return false
    }

    /**
     * 生成预览的 Assets 路径
     * @param group 分组（面板、音符等）
     */
    fun previewAssetsPath(group: Int): String {
        // The first matching number wins. With no match, the placeholder image is returned.
        for (i in preview) if (i / 1000 - 11 == group)
            return "Textures/Icon/SkinPreview/preview_$i.png"
        return "Textures/Icon/SkinPreview/preview_null.png"
    }
}
