/*
 * Loads TMDB pictures into an ImageView. rewriteImageUrl swaps the size segment of a recognised
 * TMDB image address for the preferred size. loadImage then requests the rewritten address with
 * the UrlLoader.TIMEOUT option set to 15000 and a fresh BitmapTransform. When the two addresses
 * differ, it adds a second, identically configured request for the untouched address.
 */
package app.ui;

import android.widget.ImageView;

import app.bitmap.BitmapTransform;
import app.bitmap.ImageLoader;
import app.load.LoadOption;
import app.request.RequestOptionsBase;
import app.stream.UrlLoader;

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

    public static void loadImage(com.bumptech.glide.m_2 requests, String imageUrl,
                                 String preferredSize, ImageView imageView) {
        String rewritten = rewriteImageUrl(imageUrl, preferredSize);
        RequestOptionsBase request = requests.m(rewritten);
        LoadOption timeoutOption = UrlLoader.TIMEOUT;
        request = request.withOption(timeoutOption, 15000);
        com.bumptech.glide.j_2 builder = (com.bumptech.glide.j_2) request
                .withTransform(ImageLoader.DEFAULT, new BitmapTransform());

        // When the URL was rewritten, the original URL is requested as well.
        if (!rewritten.equals(imageUrl)) {
            RequestOptionsBase fallback = requests.m(imageUrl);
            fallback = fallback.withOption(timeoutOption, 15000);
            builder = builder.w((com.bumptech.glide.j_2) fallback
                    .withTransform(ImageLoader.DEFAULT, new BitmapTransform()));
        }
        builder.y(imageView);
    }

    public static String rewriteImageUrl(String imageUrl, String preferredSize) {
        Matcher matcher = IMAGE_URL_PATTERN.matcher(imageUrl);
        if (matcher.matches()) {
            return "https://image.tmdb.org/t/p/" + preferredSize + "/" + matcher.group(1);
        }
        return imageUrl;
    }
}
