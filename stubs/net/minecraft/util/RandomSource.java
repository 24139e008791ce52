// Stand-in for Minecraft's RandomSource, backed by java.util.Random.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    static RandomSource create() {
        Random random = new Random();
        return new RandomSource() {
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            public long nextLong() {
                return random.nextLong();
            }

            public float nextFloat() {
                return random.nextFloat();
            }

            public double nextDouble() {
                return random.nextDouble();
            }
        };
    }

    int nextInt(int bound);

    long nextLong();

    float nextFloat();

    double nextDouble();
}
