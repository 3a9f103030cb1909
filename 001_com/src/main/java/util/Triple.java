/*
 * Holds three ints that are fixed once built; instances come only from TripleBuilder, because the
 * constructor is private.
 */
package util;

/**
 * Hold a tuple with three elements.
 */
public class Triple {
    private final int first;
    private final int second;
    private final int third;

    private Triple(int a, int b, int c) {
        this.first = a;
        this.second = b;
        this.third = c;
    }

    public int getFirst() {
        return first;
    }

    public int getSecond() {
        return second;
    }

    public int getThird() {
        return third;
    }

    /**
     * Fields left unset default to 0, and a builder can be reused, with each build producing a new
     * Triple from its current values.
     */
    public static class TripleBuilder {
        private int first;
        private int second;
        private int third;

        public TripleBuilder setFirst(int a) {
            this.first = a;
            return this;
        }

        public TripleBuilder setSecond(int b) {
            this.second = b;
            return this;
        }

        public TripleBuilder setThird(int c) {
            this.third = c;
            return this;
        }

        public Triple build() {
            return new Triple(this.first, this.second, this.third);
        }
    }
}
