/*
 * Small stand-in for Glide's GlideSuppliers (real jar not usable here): lazily computed values.
 */
package com.bumptech.glide.util;

public final class GlideSuppliers {
    private GlideSuppliers() {
    }

    public interface GlideSupplier<T> {
        T get();
    }

    public static <T> GlideSupplier<T> memorize(final GlideSupplier<T> supplier) {
        return new GlideSupplier<T>() {
            private volatile T instance;

            @Override
            public T get() {
                if (instance == null) {
                    synchronized (this) {
                        if (instance == null) instance = supplier.get();
                    }
                }
                return instance;
            }
        };
    }
}
