/*
 * Turns a failed picture load into one warning log line that names the host of the requested
 * address and the class of a collected cause, adding its code when that cause is a CodedException.
 */
package app.ui;

import android.util.Log;
import android.view.View;

import app.engine.LoadError;
import app.load.CodedException;

import java.util.ArrayList;

/**
 * Writes one log line when a picture could not be loaded, naming the failing cause.
 */
public final class PictureErrorReporter {
    public final View view;

    public PictureErrorReporter(View view) { this.view = view; }

    public final void reportError(LoadError glideError, Object url) {
        String reason = "";
        if (glideError != null) {
            ArrayList<Throwable> causes = new ArrayList<>();
            LoadError.collectCauses(glideError, causes);
            // Each pass overwrites reason, so the line names the last collected cause; with no
            // error or no causes the reason stays empty.
            for (Throwable cause : causes) {
                reason = cause.getClass().getSimpleName()
                        + (cause instanceof CodedException ? " " + ((CodedException) cause).code : "");
            }
        }
        Log.w("GlassIPTV", "no picture from " + UrlUtils.hostOf(String.valueOf(url)) + ": " + reason);
    }
}
