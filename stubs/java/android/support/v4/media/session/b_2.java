/*
 * Compile-only stand-in for Guava's private Ints.indexOf(int[], int, int, int) (inlined by the
 * app's build), under the name arrays/IntArrayView uses.
 */
package android.support.v4.media.session;

public final class b_2 {
    private b_2() {
    }

    /** Index in array of the first target within [start, end), or -1. */
    public static int l(int[] array, int target, int start, int end) {
        for (int i = start; i < end; i++) {
            if (array[i] == target) return i;
        }
        return -1;
    }
}
