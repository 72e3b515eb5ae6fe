/*
 * Orders items by kind, always higher value first: kind 0 by MediaItem score, kind 1 by year, and
 * any other kind by a Scorer's integer score.
 */
package app.ui;

import app.search.Scorer;

import java.util.Comparator;

/**
 * Sorts by a value, higher first: MediaItem values with ties deferred to the delegate
 * comparator, or the score of a Scorer.
 */
public final class ComparatorAdapter implements Comparator {
    /**
     * Chooses the ordering and how delegate is cast: a Comparator for kinds 0 and 1, a Scorer
     * otherwise.
     */
    public final int kind;
    public final Object delegate;
    public ComparatorAdapter(Object comparator, int kind) {
        this.kind = kind;
        this.delegate = comparator;
    }

    @Override public int compare(Object left, Object right) {
        Object delegate = this.delegate;
        switch (kind) {
            case 0: {
                MediaItem first = (MediaItem) left;
                MediaItem second = (MediaItem) right;
                // The arguments are swapped for descending order, so of scores 8.1 and 7.5, 8.1
                // comes first.
                int compare = Double.compare(second.getRatingValue(), first.getRatingValue());
                // Equal scores are ordered by the delegate comparator.
                return compare == 0 ? ((Comparator) delegate).compare(first, second) : compare;
            }
            case 1: {
                MediaItem first = (MediaItem) left;
                MediaItem second = (MediaItem) right;
                // The same pattern by year: 2021 sorts before 2019, and equal years go to the
                // delegate.
                int compare = Integer.compare(second.getYear(), first.getYear());
                return compare == 0 ? ((Comparator) delegate).compare(first, second) : compare;
            }
            default: {
                Scorer scorer = (Scorer) delegate;
                // Positive when right scores higher, so higher-scoring items come first.
                return scorer.score(right) - scorer.score(left);
            }
        }
    }
}
