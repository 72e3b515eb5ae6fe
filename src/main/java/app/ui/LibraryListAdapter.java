/*
 * Feeds LibraryActivity's two lists: viewType 0 shows categories, and any other value shows the
 * current items. Counting and binding read the activity's lists, search and selection state on
 * every call. Holder creation wires focus, click, long-click and key handlers whose kind codes
 * tell them which row type they serve.
 */
package app.ui;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.kj.glassiptv.LibraryActivity;
import com.kj.glassiptv.R;

import java.util.List;
import java.util.regex.Pattern;

public final class LibraryListAdapter extends RecyclerView.Adapter {

	public final int viewType;
	public final LibraryActivity activity;

	public LibraryListAdapter(LibraryActivity activity, int viewType) {
		super();
		this.viewType = viewType;
		this.activity = activity;
	}

	@Override
	public final int getItemCount() {
		return switch (this.viewType) {
		case 0 -> this.activity.categories.size();
		default -> this.activity.shownItems.size();
		};
	}

	@Override
	public int getItemViewType(int position) {
		return switch (this.viewType) {
		// Item lists return 1 in names mode, the same value for which onCreateViewHolder inflates the names-only
		// tile layout; category lists defer to the base.
		case 1 -> this.activity.namesMode ? 1 : 0;
		default -> super.getItemViewType(position);
		};
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
		switch (this.viewType) {
		case 0 -> {
			CategoryViewHolder h = (CategoryViewHolder) holder;
			LibraryActivity a = this.activity;
			String name = (String) a.categories.get(pos);
			h.categoryName = name;
			h.titleView.setText(name);
			// The pseudo-categories show no item count.
			String count = !"Recently added".equals(name) && !"\u270e  Hide & reorder categories".equals(name)
					? String.valueOf(a.itemsFor(name).size()) : "";
			h.countView.setText(count);
			// A category is highlighted only when no search is active and it is the selected one.
			boolean selected = a.searchQuery.isEmpty() && name.equals(a.currentCategory);
			h.itemView.setActivated(selected);
		}
		default -> bindItem((ItemViewHolder2) holder, pos, true);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos, List payloads) {
		switch (this.viewType) {
		// An update with payloads binds with rebind false, so an already-bound tile keeps its text
		// and image and only its progress bar refreshes.
		case 1 -> bindItem((ItemViewHolder2) holder, pos, payloads.isEmpty());
		default -> super.onBindViewHolder(holder, pos, payloads);
		}
	}

	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int vt) {
		switch (this.viewType) {
		case 0 -> {
			View v = this.activity.getLayoutInflater().inflate(R.layout.channel_category_row, parent, false);
			CategoryViewHolder h = new CategoryViewHolder(v);
			v.setOnFocusChangeListener(new FocusChangeHandler(this, h, 0));
			v.setOnClickListener(new ClickHandler2(this, h, 1));
			v.setOnKeyListener(new KeyHandler(this, h, 2));
			return h;
		}
		default -> {
			int layout = vt == 1 ? R.layout.library_tile_names : R.layout.library_tile;
			View v = this.activity.getLayoutInflater().inflate(layout, parent, false);
			ItemViewHolder2 h = new ItemViewHolder2(v);
			v.setOnFocusChangeListener(new FocusChangeHandler(this, h, 1));
			v.setOnClickListener(new ClickHandler2(this, h, 2));
			v.setOnLongClickListener(new LongClickHandler(this, h, 0));
			v.setOnKeyListener(new KeyHandler(this, h, 3));
			return h;
		}
		}
	}

	public void bindItem(ItemViewHolder2 h, int pos, boolean rebind) {
		LibraryActivity a = this.activity;
		MediaItem item = (MediaItem) a.shownItems.get(pos);
		// Skips text and image work only when this is a partial update and the holder already
		// shows the same item object.
		if (!(rebind || h.item != item)) {
		} else {
			h.item = item;
			String title = item.title;
			h.titleView.setText(title);
			String sub = item.rating;
			String subText = sub.isEmpty() ? "" : ("\u2605 " + sub);
			TextView tv = h.subtitleView;
			tv.setText(subText);
			// 8 is View.GONE, so an empty rating removes the subtitle line instead of leaving a
			// blank row.
			tv.setVisibility(sub.isEmpty() ? 8 : View.VISIBLE);
			ImageView thumb = h.thumbnail;
			if (thumb != null) {
				String logo = item.logo;
				boolean noLogo = logo.isEmpty();
				TextView ov = h.overlayView;
				String provHit;
				// With no image URL in description, the title overlay stays as the tile's only
				// label and the thumbnail drawable is cleared.
				if (noLogo) {
					provHit = item.title;
					ov.setText(provHit);
					ov.setVisibility(View.VISIBLE);
					com.bumptech.glide.RequestManager req = com.bumptech.glide.Glide.with(a.getApplicationContext());
					req.getClass();
					req.clear(thumb);
					thumb.setImageDrawable(null);
				} else {
					provHit = item.title;
					ov.setText(provHit);
					Resources res = a.getResources();
					float d = res.getDisplayMetrics().density;
					com.bumptech.glide.RequestManager req = com.bumptech.glide.Glide.with(a.getApplicationContext());
					// The request size is 126 by 188 dp converted to pixels: at density 2.0 that
					// is 252 by 376.
					int width = (int) (126.0f * d);
					int height = (int) (d * 188.0f);
					Pattern urlRegex = TmdbImageLoader.IMAGE_URL_PATTERN;
					PictureErrorReporter cbError = new PictureErrorReporter(ov);
					ov.setVisibility(View.VISIBLE);
					// Asks TmdbImageLoader for a w342 variant of the URL; when it returns the URL
					// unchanged, no fallback is chained below.
					String tmdb = TmdbImageLoader.rewriteImageUrl(logo, "w342");
					com.bumptech.glide.RequestBuilder chain3 = req.load(tmdb).timeout(15000).override(width, height).centerCrop().listener(cbError);
					// Fall back to the original URL when the resized one fails.
					if (!tmdb.equals(logo)) {
						chain3 = chain3.error(req.load(logo).timeout(15000).override(width, height).centerCrop().listener(cbError));
					}
					chain3.into(thumb);
				}
			}
		}

		// Series lists never show a resume bar. Otherwise the stored percentage for the item's key
		// is used, and the bar is shown (0) only above zero and hidden (8) otherwise.
		int pct = a.seriesMode ? 0 : ProviderStore.getProgressPercent(a, item.getKey());
		int vis = pct > 0 ? 0 : 8;
		ProgressBar pb = h.progressBar;
		pb.setVisibility(vis);
		pb.setProgress(pct);
	}

}
