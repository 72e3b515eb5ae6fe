/*
 * Stand-in for Glide's internal FrameworkConnectivityMonitorPostApi24 (real jar not usable here),
 * under the name the app's com.bumptech.glide.manager classes use: watches the default network
 * through ConnectivityManager and keeps the last connected state.
 */
package common;

import android.net.ConnectivityManager;

import com.bumptech.glide.manager.ConnectivityListener;
import com.bumptech.glide.manager.ConnectivityNetworkCallback;
import com.bumptech.glide.util.GlideSuppliers;

public final class IntroDialog {
    public boolean connected;
    /** The ConnectivityListener told of each change. */
    public final Object listener;
    /** GlideSupplier of the ConnectivityManager. */
    public final Object provider;
    /** The registered ConnectivityNetworkCallback. */
    public final Object callback = new ConnectivityNetworkCallback(this);

    public IntroDialog(GlideSuppliers.GlideSupplier<ConnectivityManager> provider, ConnectivityListener listener) {
        this.provider = provider;
        this.listener = listener;
    }

    @SuppressWarnings("unchecked")
    public boolean register() {
        ConnectivityManager cm = ((GlideSuppliers.GlideSupplier<ConnectivityManager>) provider).get();
        connected = cm.getActiveNetwork() != null;
        try {
            cm.registerDefaultNetworkCallback((ConnectivityNetworkCallback) callback);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
