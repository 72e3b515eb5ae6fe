/*
 * Plain mutable holder for one list row's label, subtitle, icon, badge, counts and time.
 */
package app.ui;

public final class ChannelRow {

	public String badge;

	public int count;

	public String iconUrl;

	public String label;

	public int position;

	public long timestamp;

	public String subtitle;
}
