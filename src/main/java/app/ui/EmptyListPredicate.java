/*
 * The argument is cast to List, so a null or non-list argument throws instead of returning false.
 */
package app.ui;

import java.util.List;
import java.util.function.Predicate;

/** Matches empty lists. */
public final class EmptyListPredicate implements Predicate {

    @Override
    public final boolean test(Object o) {
        return ((List) o).isEmpty();
    }
}
