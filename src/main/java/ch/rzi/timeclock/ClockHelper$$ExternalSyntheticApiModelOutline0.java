/*
 * Declares an empty final class with no fields or methods.
 */
package ch.rzi.timeclock;

public final /* synthetic */ class ClockHelper$$ExternalSyntheticApiModelOutline0 {
}
