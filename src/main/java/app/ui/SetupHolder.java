/*
 * Lets the web setup server reach the setup screen that started it.
 */
package app.ui;

public final class SetupHolder {
    public final Object setup;

    public SetupHolder(Object setup) {
        this.setup = setup;
    }
}
