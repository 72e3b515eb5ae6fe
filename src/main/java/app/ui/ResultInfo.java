/*
 * Mutable record of a count, a score and an enabled flag.
 */
package app.ui;

public final class ResultInfo {
    public int count;
    public double score;
    public boolean enabled;
}
