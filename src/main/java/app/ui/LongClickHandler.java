/*
 * Handles long presses for three owners, choosing by kind how to cast owner and target. Kind 0
 * opens the item menu in the library, kind 1 toggles a player channel's favorite, and other values
 * clear the search field and refresh its preview.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;

import com.kj.glassiptv.LibraryActivity;

public final class LongClickHandler implements View.OnLongClickListener {
	public final int kind;
	public final Object owner;
	public final Object target;

	public LongClickHandler(Object owner, Object target, int kind) {
		this.kind = kind;
		this.owner = owner;
		this.target = target;
	}

	@Override
	public final boolean onLongClick(View view) {
		Object t = this.target;
		Object o = this.owner;
		switch (this.kind) {
			case 0: {
				LibraryListAdapter y = (LibraryListAdapter) o;
				y.getClass();
				MediaItem mediaItem = ((ItemViewHolder2) t).item;
				// A holder not yet bound has no item, so nothing opens.
				if (mediaItem != null) {
					LibraryActivity.showItemMenu(y.activity, mediaItem);
				}

				// Every branch returns true, consuming the long press.
				return true;
			}
			case 1: {
				PlayerAdapter y = (PlayerAdapter) o;
				y.getClass();
				ChannelInfo channelInfo = ((ChannelViewHolder4) t).currentChannel;
				y.activity.toggleFavorite(channelInfo);
				return true;
			}
			default: {
				SearchKeyboard y = (SearchKeyboard) o;
				y.getClass();
				((EditText) t).setText("");
				y.refreshPreview();
				return true;
			}
		}
	}
}
