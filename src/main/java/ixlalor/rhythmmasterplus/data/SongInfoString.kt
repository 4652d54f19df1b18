/*
 * A Gson-mapped song record whose JSON keys are given by @SerializedName, with every value kept as
 * a String. The one method, diffByIndex, turns an index into one of fifteen difficulty fields and
 * parses it. The fields composer, bpm, freeBeginTime, freeEndTime and productID are typed as
 * nullable String.
 */
package ixlalor.rhythmmasterplus.data

import com.google.gson.annotations.SerializedName

class SongInfoString {
    @SerializedName("@version")
    var tableVersion : String = ""

    @SerializedName("m_ushSongID")
    var songID : String = ""

    @SerializedName("m_iVersion")
    var version : String = ""

    @SerializedName("m_szSongName")
    var songName : String = ""

    @SerializedName("m_szPath")
    var path : String = ""

    @SerializedName("m_szArtist")
    var artist : String = ""

    @SerializedName("m_szComposer")
    var composer : String? = ""

    @SerializedName("m_szSongTime")
    var songTime : String = ""

    @SerializedName("m_iGameTime")
    var gameTime : String = ""

    @SerializedName("m_iRegion")
    var region : String = ""

    @SerializedName("m_iStyle")
    var style : String = ""

    @SerializedName("m_ucIsNew")
    var isNew : String = ""

    @SerializedName("m_ucIsHot")
    var isHot : String = ""

    @SerializedName("m_ucIsRecommend")
    var isRecommend : String = ""

    @SerializedName("m_szBPM")
    var bpm : String? = ""

    @SerializedName("m_ucIsOpen")
    var isOpen : String = ""

    @SerializedName("m_ucCanBuy")
    var canBuy : String = ""

    @SerializedName("m_iOrderIndex")
    var orderIndex : String = ""

    @SerializedName("m_bIsFree")
    var isFree : String = ""

    @SerializedName("m_bSongPkg")
    var songPkg : String = ""

    @SerializedName("m_szFreeBeginTime")
    var freeBeginTime : String? = ""

    @SerializedName("m_szFreeEndTime")
    var freeEndTime : String? = ""

    /**
     * Fifteen difficulty fields follow, five for each key count (4, 5, 6), ordered easy, normal,
     * hard, crazy, super; diffByIndex relies on this order.
     */
    @SerializedName("m_ush4KeyEasy")
    var fourKeyEasy : String = ""

    @SerializedName("m_ush4KeyNormal")
    var fourKeyNormal : String = ""

    @SerializedName("m_ush4KeyHard")
    var fourKeyHard : String = ""

    @SerializedName("m_ush4KeyCrazy")
    var fourKeyCrazy : String = ""

    @SerializedName("m_ush4KeySuper")
    var fourKeySuper : String = ""

    @SerializedName("m_ush5KeyEasy")
    var fiveKeyEasy : String = ""

    @SerializedName("m_ush5KeyNormal")
    var fiveKeyNormal : String = ""

    @SerializedName("m_ush5KeyHard")
    var fiveKeyHard : String = ""

    @SerializedName("m_ush5KeyCrazy")
    var fiveKeyCrazy : String = ""

    @SerializedName("m_ush5KeySuper")
    var fiveKeySuper : String = ""

    @SerializedName("m_ush6KeyEasy")
    var sixKeyEasy : String = ""

    @SerializedName("m_ush6KeyNormal")
    var sixKeyNormal : String = ""

    @SerializedName("m_ush6KeyHard")
    var sixKeyHard : String = ""

    @SerializedName("m_ush6KeyCrazy")
    var sixKeyCrazy : String = ""

    @SerializedName("m_ush6KeySuper")
    var sixKeySuper : String = ""

    @SerializedName("m_iPrice")
    var price : String = ""

    @SerializedName("m_szNoteNumber")
    var noteNumber : String = ""

    @SerializedName("m_szProductID")
    var productID : String? = ""

    @SerializedName("m_iVipFlag")
    var vipFlag : String = ""

    @SerializedName("m_bIsHide")
    var isHide : String = ""

    @SerializedName("m_bIsReward")
    var isReward : String = ""

    @SerializedName("m_bIsLevelReward")
    var isLevelReward : String = ""

    @SerializedName("m_bIsVIP")
    var isVIP : String = ""

    @SerializedName("m_ushTypeMark")
    var typeMark : String = ""

    @SerializedName("m_szPatternDesigner")
    var patternDesigner : String = ""

    /**
     * Maps the index as keyGroup * 5 + level, so 7 is the 5-key group (1 * 5) plus hard (2),
     * giving fiveKeyHard. If fiveKeyHard is "12" the result is 12. Any index outside 0..14, such
     * as -1 or 15, falls back to fourKeyEasy. When the chosen text is not an integer, including
     * the default empty string, toInt throws and the catch returns 0.
     */
    fun diffByIndex(index: Int): Int {
        return try { when (index) {
            0 -> fourKeyEasy
            1 -> fourKeyNormal
            2 -> fourKeyHard
            3 -> fourKeyCrazy
            4 -> fourKeySuper
            5 -> fiveKeyEasy
            6 -> fiveKeyNormal
            7 -> fiveKeyHard
            8 -> fiveKeyCrazy
            9 -> fiveKeySuper
            10 -> sixKeyEasy
            11 -> sixKeyNormal
            12 -> sixKeyHard
            13 -> sixKeyCrazy
            14 -> sixKeySuper
            else -> fourKeyEasy
        }.toInt() } catch (e: Exception) { 0 } }
}
