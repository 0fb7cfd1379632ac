package com.bitmovin.player.util.common

/**
 * An exact, case-sensitive comparison, so a type with parameters after a semicolon does not match.
 */
object CastSessionValidator {
    /** Whether [value] is [expected]; a null value matches nothing. */
    @JvmStatic
    fun matchesMimeType(value: String?, expected: String): Boolean = value == expected
}
