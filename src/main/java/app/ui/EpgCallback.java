/*
 * Links a guide grid to the screen that owns it: EpgGridView reads owner (a PlayerActivity) to
 * show details and open the programme menu. kind tells what the owner is.
 */
package app.ui;

public final class EpgCallback {
    public final Object owner;
    public final int kind;

    public EpgCallback(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }
}
