// Stand-in for Placebo's StepFunction: min plus step for each whole step reached by a 0..1 level.
package dev.shadowsoffire.placebo.util;

public record StepFunction(float min, int steps, float step) {
    public static StepFunction constant(float value) {
        return new StepFunction(value, 0, 0.0F);
    }

    public float get(float level) {
        return min + step * (int) (steps * level);
    }
}
