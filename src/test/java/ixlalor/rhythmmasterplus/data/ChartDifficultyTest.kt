package ixlalor.rhythmmasterplus.data

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChartDifficultyTest {

    private fun chart(vararg notes: IntArray) = Rmp().apply {
        tempo = 120.0
        tracks = arrayListOf(Track(3), Track(4), Track(5), Track(6))
        for (n in notes) addNote(n[0], n[1], attr = n[2], timeDur = n[3])
        time2tick()
        fixRmp()
    }

    @Test
    fun tapsPastAHeldTrackCountAsHandCrossings() {
        // The left hand holds track 1 from 1000 to 2000 ms. A tap on track 0 reaches over it; the
        // next tap on track 3 goes back.
        val crossing = chart(intArrayOf(1, 1000, 3, 1000), intArrayOf(0, 1500, 0, 0), intArrayOf(3, 1700, 0, 0))
        assertEquals(listOf(1500, 1700), ChartDifficulty.computeHandCrossings(crossing))
        // Taps on the free hand's side cross nothing.
        val plain = chart(intArrayOf(1, 1000, 3, 1000), intArrayOf(3, 1500, 0, 0), intArrayOf(2, 1700, 0, 0))
        assertEquals(emptyList<Int>(), ChartDifficulty.computeHandCrossings(plain))
        assertEquals(emptyList<Int>(), ChartDifficulty.computeHandCrossings(Rmp()))
    }
}
