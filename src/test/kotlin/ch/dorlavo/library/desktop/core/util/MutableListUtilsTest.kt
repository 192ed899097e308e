/*
 * Checks three helpers for a series of Long samples: trimZeros drops zeros at both ends,
 * averageOutZeros spreads each value over the zeros before it, and bytesForOneSecondInterval sums
 * samples into whole seconds. The first test chains them in that order.
 */
package ch.dorlavo.library.desktop.core.util

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MutableListUtilsTest {
    @Test
    fun `a sampled series is trimmed, averaged and summed per second`() {
        val samples = listOf(0L, 0L, 3L, 0L, 5L, 1L, 0L, 0L)
        // Trimming gives 3,0,5,1; averaging turns 0,5 into 2,3, giving 3,2,3,1; at 500 ms two
        // samples make one second, so 3+2 and 3+1 give 5 and 4.
        assertEquals(listOf(5L, 4L), samples.trimZeros().toMutableList().averageOutZeros().bytesForOneSecondInterval(500).toList())
    }

    @Test
    fun `averageOutZeros spreads a value over the zeros before it, the last slot takes the remainder`() {
        // 0,0,7 becomes 2,2,3 (7/3 rounded down is 2, and the last slot takes the remaining 3);
        // 0,5 becomes 2,3; 4 has no zero before it; the trailing 0 stays.
        assertEquals(listOf(2L, 2L, 3L, 2L, 3L, 4L, 0L), mutableListOf(0L, 0L, 7L, 0L, 5L, 4L, 0L).averageOutZeros())
        // Shares are rounded down, so no slot goes below zero.
        assertEquals(listOf(0L, 0L, 0L, 2L), mutableListOf(0L, 0L, 0L, 2L).averageOutZeros())
    }

    @Test
    fun `bytesForOneSecondInterval sums whole seconds only`() {
        assertEquals(listOf(4L), listOf(1L, 1L, 1L, 1L).bytesForOneSecondInterval(250).toList())
        // At 500 ms two samples make one second, giving 1+2 and 3+4; the lone 5 is an incomplete
        // second and is dropped.
        assertEquals(listOf(3L, 7L), listOf(1L, 2L, 3L, 4L, 5L).bytesForOneSecondInterval(500).toList())
        // Three 250 ms samples do not fill a whole second, so nothing is returned.
        assertEquals(emptyList<Long>(), listOf(1L, 1L, 1L).bytesForOneSecondInterval(250).toList())
    }

    @Test
    fun `trimZeros drops leading and trailing zeros only`() {
        assertEquals(listOf(5L), listOf(0L, 5L, 0L).trimZeros().toList())
        assertEquals(listOf(5L), listOf(5L).trimZeros().toList())
        assertEquals(listOf(1L, 0L, 2L), listOf(0L, 1L, 0L, 2L, 0L, 0L).trimZeros().toList())
        // A list of only zeros trims to empty.
        assertEquals(emptyList<Long>(), listOf(0L, 0L).trimZeros().toList())
    }
}
