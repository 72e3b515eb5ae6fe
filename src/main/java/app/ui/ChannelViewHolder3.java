/*
 * Looks up the title, subtitle and progress bar of one row once by id from the inflated view, so
 * binding reuses them. item holds the ChannelRow currently shown in that row.
 */
package app.ui;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.kj.glassiptv.R;

import androidx.recyclerview.widget.RecyclerView;

public final class ChannelViewHolder3 extends RecyclerView.ViewHolder {
	public final ProgressBar progressBar;
	public final TextView titleView;

	public ChannelRow item;

	public final TextView subtitleView;

	public ChannelViewHolder3(View view) {
		super(view);
		titleView = (TextView) view.findViewById(R.id.channel_guide_title);
		subtitleView = (TextView) view.findViewById(R.id.channel_guide_subtitle);
		progressBar = (ProgressBar) view.findViewById(R.id.channel_guide_progress);
	}
}
