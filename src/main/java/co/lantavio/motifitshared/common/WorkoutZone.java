/*
 * Heart-rate zones, lowest to highest; zone lookup relies on this declaration order.
 */
package co.lantavio.motifitshared.common;

public enum WorkoutZone
{
    WARM_UP,
    FITNESS,
    ENDURANCE,
    HARDCORE,
    RED_LINE;
}
