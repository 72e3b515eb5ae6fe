/*
 * Adds two Integer arguments as a raw BiFunction; a null argument throws NullPointerException when
 * it is unboxed.
 */
package app.ui;

import java.util.function.BiFunction;

public final class IntSum implements BiFunction {
    
    @Override
    public final Object apply(final Object o, final Object o2) {
        return Integer.sum((int)o, (int)o2);
    }
}
