/*
 * Carries the setup screen to the free-channel picker, which fills the form through target.
 */
package app.tasks;

public final class SetupCallback {
    public final Object target;
    public final int kind;

    public SetupCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }
}
