/*
 * Gives an object an integer score; ComparatorAdapter's default kind sorts by it, highest first.
 */
package app.search;

public interface Scorer {
    int score(Object item);
}
