package ch.dorlavo.library.desktop.core.util

/**
 * Spreads each nonzero value over the run of zeros before it, in place, and the last slot takes
 * the remainder so the sum is kept. Example: [0, 0, 7] becomes [2, 2, 3]. Trailing zeros stay
 * zero.
 */
fun MutableList<Long>.averageOutZeros(): MutableList<Long> {
    var openZeros = 0
    for (i in 0 until this.size) {
        if (this[i] == 0L) {
            openZeros++
        } else {
            var totalValue = this[i]
            val avg = totalValue / (openZeros + 1)
            for (j in openZeros downTo 0) {
                if (j > 0) {
                    this[i - j] = avg
                    totalValue -= avg
                } else {
                    this[i] = totalValue
                }
            }
            openZeros = 0
        }
    }
    return this
}

/**
 * Go through the bytes of the length of one second. Assume input is in `intervalInMs` millisecond intervals.
 * Result is a sequence of Longs, each being a sum of the bytes of one second.
 * If total number of bytes is not a multiple of one second, the last few bytes are ignored.
 */
fun List<Long>.bytesForOneSecondInterval(intervalInMs: Int): Sequence<Long> = sequence {
    if (isEmpty()) {
        return@sequence
    }
    // Example: 250 ms intervals give 4 per second, so 10 entries yield two sums and the last 2 are
    // dropped.
    val intervalsPerSecond = (1000 / intervalInMs)
    val maxIndex = size - intervalsPerSecond
    if (maxIndex < 0) {
        return@sequence // not enough size for one second
    }

    var i = 0
    while (i <= maxIndex) {
        yield(subList(i, i + intervalsPerSecond).sum())
        i += intervalsPerSecond
    }
}

/**
 * Remove leading and trailing zeros (assuming nothing else to filter out)
 */
fun List<Long>.trimZeros(): Sequence<Long> = sequence {
    if (isEmpty()) {
        return@sequence
    }

    var startIndex = 0
    while (startIndex < size && this@trimZeros[startIndex] == 0L)
        startIndex++

    var endIndex = size - 1
    while (endIndex > 0 && this@trimZeros[endIndex] == 0L)
        endIndex--

    if (startIndex <= endIndex) {
        for (i in startIndex..endIndex) {
            yield(this@trimZeros[i])
        }
    }
}
