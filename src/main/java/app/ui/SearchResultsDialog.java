/*
 * Mode 0 ignores which button was pressed. A single result opens directly; otherwise a picker
 * lists each result's describe line and gets a mode 1 listener over the same list. Mode 1 uses the
 * tapped index w to open that result.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.kj.glassiptv.PlayerActivity;

import java.util.ArrayList;

/** Opens a saved-search result, or lets the user pick one when there are several. */
public final class SearchResultsDialog implements DialogInterface.OnClickListener {
    public final int mode;
    public final PlayerActivity activity;
    public final ArrayList results;

    public SearchResultsDialog(PlayerActivity pa, ArrayList arrayList, int i) {
        this.mode = i;
        this.activity = pa;
        this.results = arrayList;
    }

    @Override
    public final void onClick(DialogInterface d, int w) {
        ArrayList arrayList = this.results;
        PlayerActivity pa = this.activity;
        switch (this.mode) {
            case 0:
                // An empty list also takes the picker path and shows a dialog with no items.
                if (arrayList.size() == 1) {
                    pa.openSearchResult((SearchResult) arrayList.get(0));
                    break;
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(pa, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle("New for your saved searches");
                    int size = arrayList.size();
                    String[] items = new String[size];
                    // Item i in the picker matches results index i, which mode 1 relies on when it
                    // reads w.
                    for (int i = 0; i < size; i++) {
                        items[i] = ((SearchResult) arrayList.get(i)).describe(pa);
                    }
                    // Close has no listener, so it only dismisses the picker.
                    builder.setItems(items, new SearchResultsDialog(pa, arrayList, 1)).setNegativeButton("Close", (DialogInterface.OnClickListener) null).show();
                    break;
                }
            default:
                pa.openSearchResult((SearchResult) arrayList.get(w));
                break;
        }
    }
}
