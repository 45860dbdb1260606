// Stand-in for Minecraft's net.minecraft.util.Mth (not served): plain, only what mc3 calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static long clamp(long value, long min, long max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double lerp(double alpha, double a, double b) {
        return a + alpha * (b - a);
    }

    public static int square(int value) {
        return value * value;
    }

    public static double square(double value) {
        return value * value;
    }
}
