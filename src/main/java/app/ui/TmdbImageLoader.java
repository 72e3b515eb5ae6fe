/*
 * Loads TMDB pictures into an ImageView. rewriteImageUrl swaps the size segment of a recognised
 * TMDB image address for the preferred size. loadImage then requests the rewritten address with
 * a 15000 ms timeout, center-cropped. When the two addresses differ, it adds a second,
 * identically configured request for the untouched address as the error request.
 */
package app.ui;

import android.widget.ImageView;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.model.stream.HttpGlideUrlLoader;
import com.bumptech.glide.request.BaseRequestOptions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TmdbImageLoader {

    /**
     * Only whole addresses match: one of the three TMDB hosts, any size segment, a file name
     * ending in jpg, jpeg, png or webp, and an optional query that the rewrite discards; letter
     * case is ignored.
     */
    public static final Pattern IMAGE_URL_PATTERN = Pattern.compile(
            "https?://(?:image\\.tmdb\\.org|www\\.themoviedb\\.org|media\\.themoviedb\\.org)"
                    + "/t/p/[^/]+/([^/?]+\\.(?:jpg|jpeg|png|webp))(?:\\?.*)?",
            Pattern.CASE_INSENSITIVE);

    public static void loadImage(RequestManager requests, String imageUrl,
                                 String preferredSize, ImageView imageView) {
        String rewritten = rewriteImageUrl(imageUrl, preferredSize);
        BaseRequestOptions request = requests.load(rewritten);
        Option<Integer> timeoutOption = HttpGlideUrlLoader.TIMEOUT;
        request = request.set(timeoutOption, 15000);
        RequestBuilder builder = (RequestBuilder) request
                .centerCrop();

        // When the URL was rewritten, the original URL is requested as well.
        if (!rewritten.equals(imageUrl)) {
            BaseRequestOptions fallback = requests.load(imageUrl);
            fallback = fallback.set(timeoutOption, 15000);
            builder = builder.error((RequestBuilder) fallback
                    .centerCrop());
        }
        builder.into(imageView);
    }

    public static String rewriteImageUrl(String imageUrl, String preferredSize) {
        Matcher matcher = IMAGE_URL_PATTERN.matcher(imageUrl);
        if (matcher.matches()) {
            return "https://image.tmdb.org/t/p/" + preferredSize + "/" + matcher.group(1);
        }
        return imageUrl;
    }
}
