/*
 * Action 0 makes the first attempt and, if no holder is found, posts an action 1 task on the list.
 * Action 1 tries once and stops, so retries never chain.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

/** Focuses the row at a list position; if it is not laid out yet, tries once more 60 ms later. */
public final class FocusTask implements Runnable {
    public final int action;
    public final FilterDialogHolder holder;
    public final int position;

    public FocusTask(FilterDialogHolder holder2, int pos, int action) {
        this.action = action;
        this.holder = holder2;
        this.position = pos;
    }

    @Override
    public final void run() {
        switch(action) {
            case 0:
                FilterDialogHolder orderDialog = holder;
                RecyclerView rv = orderDialog.list;
                int pos = position;

                // When no holder is found for pos, no row is focused on this pass.
                RecyclerView.ViewHolder bvh = rv.findViewHolderForAdapterPosition(pos);

                if(bvh != null) {
                    bvh.itemView.requestFocus();
                    return;
                }
                // The retry is posted on the list itself, with the same dialog and position.
                rv.postDelayed(new FocusTask(orderDialog, pos, 1), 60L);
                break;

            default:
                FilterDialogHolder retryDialog = holder;
                RecyclerView rvd = retryDialog.list;
                int posd= position;

                RecyclerView.ViewHolder bvhd = rvd.findViewHolderForAdapterPosition(posd);
                // The second attempt gives up without any signal if the row is still missing.
                if(bvhd != null){
                    bvhd.itemView.requestFocus();
                }
                break;
        }
    }
}
