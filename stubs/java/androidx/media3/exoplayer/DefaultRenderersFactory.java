/* Plain stand-in for androidx.media3 (not served here): media3's DefaultRenderersFactory; its settings are
 * stored only, since the stand-in renders nothing. */
package androidx.media3.exoplayer;

import android.content.Context;

/**
 * Unlike media3's factory, this stub has no createRenderers, so nothing ever reads the settings
 * its setters record.
 */
public class DefaultRenderersFactory implements RenderersFactory {
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;
    public static final int EXTENSION_RENDERER_MODE_ON = 1;
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    private final Context context;
    private boolean enableDecoderFallback;
    private int extensionRendererMode = EXTENSION_RENDERER_MODE_OFF;

    public DefaultRenderersFactory(Context context) { this.context = context; }

    public final DefaultRenderersFactory setEnableDecoderFallback(boolean enableDecoderFallback) {
        this.enableDecoderFallback = enableDecoderFallback;
        return this;
    }

    public final DefaultRenderersFactory setExtensionRendererMode(int extensionRendererMode) {
        this.extensionRendererMode = extensionRendererMode;
        return this;
    }
}
