/*
 * Runs off the main thread and may sleep several seconds between probes. The set of sources
 * already tried is shared with every probe and handed to the result runnable.
 */
package app.ui;

import com.kj.glassiptv.ReplayActivity;

import app.tasks2.ActionRunnable;

import java.util.ArrayList;
import java.util.HashSet;

/** Probes the candidate URLs for a recording of the programme, falls back
 *  to matching channels with an archive, and posts the result to the
 *  activity's handler. */
public final class ReplayLookupTask implements Runnable {

	public final ReplayActivity activity;
	public final String[] urls;
	public final String source;
	public final long startTime;

	public ReplayLookupTask(ReplayActivity activity, String[] urls, String source, long startTime) {
		this.activity = activity;
		this.urls = urls;
		this.source = source;
		this.startTime = startTime;
	}

	@Override
	public final void run() {
		ReplayActivity a = this.activity;
		String[] urls = this.urls;
		String source = this.source;
		long startTime = this.startTime;
		// An interrupt during any pause ends the task without posting a result.
		try { Thread.sleep(700); } catch (InterruptedException e) { return; }

		// Probe phase 1: the given URLs on the channel's own provider.
		HashSet<String> tried = new HashSet<String>();
		ChannelInfo win = a.channel;
		int winIdx = -1; boolean winUnchecked = false;
		// Stops at the first URL whose probe result is positive; a result of 2 sets winUnchecked,
		// and any other positive value clears it.
		for (int i = 0; i < urls.length && winIdx < 0; i++) {
			String pi = a.channel.tag;
			int st = RecordingManager.probeStyle(a, pi, i + 1, source, urls[i], tried);
			if (st > 0) { winUnchecked = (st == 2); winIdx = i; }
			else { try { Thread.sleep(900); } catch (InterruptedException e) { return; } }
		}

		// Probe phase 2: try other channels with an archive that share this
		// one's provider and TVG id, or its normalized name.
		if (winIdx < 0) {
			ArrayList<ChannelInfo> alts = new ArrayList<ChannelInfo>();
			String normName = EpgGuide.normalizeName(a.channel.name);
			// Time since the programme started: a programme from three days ago is skipped on a
			// channel that keeps two days of archive.
			long now = System.currentTimeMillis() - a.startTime;
			for (ChannelInfo c : (java.util.List<ChannelInfo>) ChannelRepository.getInstance(a).allChannels) {
				if (c.url.equals(a.channel.url) || c.logo.isEmpty()) continue;
				// Skip channels whose archive doesn't reach back to the programme.
				if (now > (long) c.number * 86400000L) continue;
				boolean same = (c.tag.equals(a.channel.tag)
				                   && !c.epgId.isEmpty() && c.epgId.equalsIgnoreCase(a.channel.epgId))
				               || (!normName.isEmpty() && normName.equals(EpgGuide.normalizeName(c.name)));
				if (same) alts.add(c);
				// Checked after adding, so at most six channels are probed.
				if (alts.size() >= 6) break; // cap probing
			}
			for (ChannelInfo c : alts) {
				a.handler.post(new ActionRunnable(a, c, 13));
				// Only the first timeshift URL built for each alternate channel is probed, as
				// probe number 1 with that provider's user agent.
				String url = XtreamCatalog.buildTimeshiftUrls(a, c, new TitleKey(a.startTime, a.endTime, "", ""))[0];
				int st = RecordingManager.probeStyle(a, c.tag, 1, ProviderStore.getUserAgent(a, c.tag), url, tried);
				if (st > 0) { winUnchecked = (st == 2); winIdx = 0; win = c; break; }
				try { Thread.sleep(700); } catch (InterruptedException e) { return; }
				// Stops quietly once the activity is finishing.
				if (a.isFinishing()) return;
			}
		}
		final ChannelInfo winChannel = win;
		final int winKey = winIdx;
		final boolean winTs = winUnchecked;
		// winKey stays -1 when nothing answered, and win is the original channel unless an
		// alternate matched.
		a.handler.post(new ReplayStreamRunnable(a, winKey, tried, winChannel, winTs, startTime));
	}

}
