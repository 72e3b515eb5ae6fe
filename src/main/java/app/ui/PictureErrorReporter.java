/*
 * Turns a failed picture load into one warning log line that names the host of the requested
 * address and the class of a collected cause, adding its code when that cause is an HttpException.
 * It lets the request go on to its error request; a loaded picture hides the title overlay and goes to the target.
 */
package app.ui;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.HttpException;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.util.ArrayList;

/**
 * Writes one log line when a picture could not be loaded, naming the failing cause.
 */
public final class PictureErrorReporter implements RequestListener<Drawable> {
    public final View view;

    public PictureErrorReporter(View view) { this.view = view; }

    @Override
    public final boolean onLoadFailed(GlideException glideError, Object url, Target<Drawable> target, boolean isFirstResource) {
        String reason = "";
        if (glideError != null) {
            ArrayList<Throwable> causes = new ArrayList<>();
            causes.addAll(glideError.getRootCauses());
            // Each pass overwrites reason, so the line names the last collected cause; with no
            // error or no causes the reason stays empty.
            for (Throwable cause : causes) {
                reason = cause.getClass().getSimpleName()
                        + (cause instanceof HttpException ? " " + ((HttpException) cause).getStatusCode() : "");
            }
        }
        Log.w("GlassIPTV", "no picture from " + HttpFetcher.hostOf(String.valueOf(url)) + ": " + reason);
        return false;
    }

    @Override
    public final boolean onResourceReady(Drawable resource, Object url, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        view.setVisibility(View.GONE);
        return false;
    }
}
