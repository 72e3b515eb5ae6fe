/*
 * Handles two toolbar clicks in the library screen, chosen by mode: mode 0 opens a single-choice
 * sort dialog, and any other mode switches between a names list and a poster grid. Both branches
 * read and write state on the LibraryActivity passed in.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;

import com.kj.glassiptv.LibraryActivity;

public final class LibraryClickListener implements View.OnClickListener {
    public final int mode;
    public final LibraryActivity activity;

    public LibraryClickListener(LibraryActivity libraryActivity, int i) {
        this.mode = i;
        this.activity = libraryActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                LibraryActivity libraryActivity = this.activity;
                // The current sortMode is both the checked item and the list position scrolled to,
                // so the dialog opens on the active choice; the pick itself is handled by
                // DialogClickListener.
                new AlertDialog.Builder(libraryActivity, android.R.style.Theme_Material_Dialog_Alert).setTitle("Sort ".concat(libraryActivity.seriesMode ? "series" : "movies")).setSingleChoiceItems(LibraryActivity.SORT_OPTIONS, libraryActivity.sortMode, new DialogClickListener(libraryActivity, 2)).show().getListView().setSelection(libraryActivity.sortMode);
                return;
            default:
                final LibraryActivity libraryActivity2 = this.activity;
                libraryActivity2.namesMode = !libraryActivity2.namesMode;
                // The flag is saved separately for each library type, under lib_names_ plus
                // getTypeName(), before the grid is rebuilt.
                libraryActivity2.getSharedPreferences("app", 0).edit().putBoolean("lib_names_".concat(libraryActivity2.getTypeName()), libraryActivity2.namesMode).apply();
                // Names mode uses 2 columns and posters use 5; the layout manager is replaced so
                // the grid picks up the new count.
                libraryActivity2.columns = libraryActivity2.namesMode ? 2 : 5;
                libraryActivity2.updateToolbarLabels();
                libraryActivity2.itemGrid.setLayoutManager(new GridLayoutManager(libraryActivity2, libraryActivity2.columns));
                libraryActivity2.gridAdapter.notifyDataSetChanged();
                return;
        }
    }
}
