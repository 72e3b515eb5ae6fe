/*
 * The colour skins of the app. Each skin is a theme in res/values/themes.xml that sets the
 * theme attributes the screens read (accent, panel and guide colours). The chosen skin's mode is
 * stored in the app preference "skin"; every activity applies it with applyTheme before
 * setContentView.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;

import com.kj.glassiptv.R;

public final class Skin {
    /** The seven skins offered in the Skin menu, in menu order; the first is the default. */
    public static final Skin[] ALL = {
        new Skin("Glass", "blue on dark slate", "glass", R.style.Skin_Glass),
        new Skin("Midnight", "indigo night", "midnight", R.style.Skin_Midnight),
        new Skin("Ember", "warm orange", "ember", R.style.Skin_Ember),
        new Skin("Forest", "green", "forest", R.style.Skin_Forest),
        new Skin("Graphite", "neutral grey", "graphite", R.style.Skin_Graphite),
        new Skin("Ocean", "teal", "ocean", R.style.Skin_Ocean),
        new Skin("Rose", "pink", "rose", R.style.Skin_Rose),
    };

    public final String label, detail, mode;
    public final int style;

    public Skin(String label, String detail, String mode, int style) {
        this.label = label;
        this.detail = detail;
        this.mode = mode;
        this.style = style;
    }

    /** The stored skin, or the first one when none or an unknown mode is stored. */
    public static Skin getSkin(Context context) {
        String mode = ProviderStore.getAppPrefs(context).getString("skin", ALL[0].mode);
        for (Skin skin : ALL) {
            if (skin.mode.equals(mode)) {
                return skin;
            }
        }
        return ALL[0];
    }

    /** Sets the stored skin's theme; call before setContentView so inflated views use it. */
    public static void applyTheme(Activity activity) {
        activity.setTheme(getSkin(activity).style);
    }

    /** Resolves a colour attribute of the context's theme, or 0 when the theme lacks it. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }
}
