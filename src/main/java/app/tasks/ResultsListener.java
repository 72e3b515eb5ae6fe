/*
 * Receives the results of running a saved search from the player menu (PlayerSearchTask 0) and
 * shows them: a message when nothing was found, otherwise a list dialog with one line per result
 * (SearchResult.describe); choosing a line opens that result, and "Remove this search" deletes the saved search.
 */
package app.tasks;

import android.app.AlertDialog;

import app.ui.DialogActionListener;
import app.ui.ListCallback;
import app.ui.SearchResult;

import com.kj.glassiptv.PlayerActivity;

import java.util.ArrayList;

public final class ResultsListener implements ListCallback {
    public final PlayerActivity activity;
    public final String query;
    public final int kind;

    public ResultsListener(PlayerActivity activity, String query, int kind) {
        this.activity = activity;
        this.query = query;
        this.kind = kind;
    }

    @Override
    public void onResults(ArrayList items) {
        PlayerActivity pa = this.activity;
        if (pa.isFinishing()) {
            return;
        }
        if (items.isEmpty()) {
            pa.showBanner("Nothing found for “" + query + "”", false);
            return;
        }
        String[] lines = new String[items.size()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = ((SearchResult) items.get(i)).describe(pa);
        }
        new AlertDialog.Builder(pa, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("🔍  " + query + "   ·   " + items.size())
                .setItems(lines, new DialogActionListener(pa, items, 1))
                .setNeutralButton("Remove this search", new DialogActionListener(pa, query, 0))
                .setNegativeButton("Close", null)
                .show();
    }
}
