/*
 * Receives a result object together with a message string.
 */
package app.ui;

public interface ResultCallback {
    void onResult(Object result, String message);
}
