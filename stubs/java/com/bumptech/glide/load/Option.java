/*
 * Small stand-in for Glide's Option (real jar not usable here): a keyed request option with a default.
 */
package com.bumptech.glide.load;

public final class Option<T> {
    private final String key;
    private final T defaultValue;

    /**
     * Takes a null or empty key without any check, unlike Glide, which rejects such a key here.
     */
    private Option(String key, T defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public static <T> Option<T> memory(String key) {
        return new Option<>(key, null);
    }

    public static <T> Option<T> memory(String key, T defaultValue) {
        return new Option<>(key, defaultValue);
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Option && key.equals(((Option<?>) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "Option{key='" + key + "'}";
    }
}
