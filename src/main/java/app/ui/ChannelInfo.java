/*
 * Normalises the raw playlist fields once, in the constructor: null text becomes empty, most
 * fields are trimmed, a negative number becomes 0, and two derived keys are built.
 */
package app.ui;

import java.util.Locale;

/** One channel: url plus optional logo/EPG metadata. */
public final class ChannelInfo {

    public final String url;
    public final int number;
    public final String logo;
    public final String group;
    public final String name;
    public final String icon;
    public final String epgId;
    public final String key;
    public final String sortKey;
	public final String epg;
    public final String tag;
    public final int index;

	public ChannelInfo(String progUrl, int xIndex, String chName, String plLogo, String chGroup, String chEpg, String chTvgId, int chLcn, String providerId) {
        this.url = progUrl;
        // tag is derived from the url through ProviderStore; the providerId argument is stored in
        // logo, and the playlist logo in icon.
        this.tag = ProviderStore.getProviderId(progUrl);
        this.index = xIndex;

		this.name = chName == null ? "" : chName.trim();
		this.icon = plLogo == null ? "" : plLogo.trim();
        // group is the only text field that is not trimmed.
        this.group = chGroup == null ? "" : chGroup;
        this.epg = chEpg == null ? "" : chEpg.trim();
		this.epgId = chTvgId != null ? chTvgId.trim() : "";
		this.number = Math.max(0, chLcn);
        this.logo = providerId == null ? "" : providerId;

        // sortKey prefers the lower-cased epgId and falls back to key; for example, epgId
        // "BBC1.uk" gives "bbc1.uk", and an empty epgId gives "name:" plus the normalised name.
        this.key = "name:" + EpgGuide.normalizeName(this.name);
        this.sortKey = !this.epgId.isEmpty() ? this.epgId.toLowerCase(Locale.ROOT) : this.key;
	}
}
