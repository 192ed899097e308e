/*
 * Compares dotted version strings numerically, part by part, and infix extensions wrap the same
 * comparison for String receivers.
 */
@file:JvmName("VersionInfoKt")

package ch.dorlavo.library.desktop.core.util

import kotlin.math.max

fun compareVersions(version1: String, version2: String): Int {
    val v1s = version1.split(".").dropLastWhile { it.isEmpty() }.toTypedArray()
    val v2s = version2.split(".").dropLastWhile { it.isEmpty() }.toTypedArray()
    val maxLength = max(v1s.size, v2s.size)
    for (i in 0 until maxLength) {
        // Missing or non-numeric parts count as 0, so "1.2" equals "1.2.0" and "1.10" is greater
        // than "1.9".
        val v1 = if (i < v1s.size) v1s[i].toIntOrNull() ?: 0 else 0
        val v2 = if (i < v2s.size) v2s[i].toIntOrNull() ?: 0 else 0
        val compare = v1.compareTo(v2)
        if (compare != 0) {
            return compare
        }
    }
    return 0
}

infix fun String.compareVersion(other: String): Int = compareVersions(this, other)

infix fun String.asVersionIsLargerOrEqualTo(other: String): Boolean {
    return compareVersions(this, other) >= 0
}
