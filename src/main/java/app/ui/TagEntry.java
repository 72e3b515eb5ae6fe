/*
 * Name-value pair whose name is fixed and whose value can change.
 */
package app.ui;

public final class TagEntry {
    public final String name;
    public String value;

    public TagEntry(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
