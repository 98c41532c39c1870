/*
 * Holds a pattern and can produce lazy match sequences over it. `$r8$classId` records which
 * constructor was used: 0 holds a compiled Pattern, while 1 starts with a null nativePattern. Ids
 * decide toString.
 */
package kotlin.text

import java.io.Serializable
import java.util.regex.Pattern

public class Regex : Serializable {
    @JvmField
    public val `$r8$classId`: Int

    @JvmField
    public var nativePattern: Any?

    public constructor(s: String) {
        `$r8$classId` = 0
        nativePattern = Pattern.compile(s)
    }

    public constructor() {
        `$r8$classId` = 1
        nativePattern = null
    }

    public fun findAll(s: String, startIndex: Int = 0): Sequence<MatchResult> {
        // The start may equal the length: for "abc", 3 is accepted and 4 throws.
        if (startIndex < 0 || startIndex > s.length) throw IndexOutOfBoundsException("Start index out of bounds: $startIndex, input length: ${s.length}")

        // Nothing is matched until the sequence is iterated. It then follows MatchResult::next and
        // ends when that returns null.
        return generateSequence({ findNext((nativePattern as Pattern).matcher(s), startIndex, s) }, MatchResult::next)
    }

    public override fun toString(): String = when (`$r8$classId`) {
        0 -> (nativePattern as Pattern).toString()
        else -> nativePattern.toString()
    }
}
