/*
 * Single-method callback handing an untyped ArrayList of items onward.
 */
package app.ui;

import java.util.ArrayList;

public interface ListCallback {
    void onResults(ArrayList items);
}
