/*
 * Declares an empty abstract base class with no members or behaviour.
 */
package app.zalretia.net

internal abstract class AppUpdateApiModelOutline2
