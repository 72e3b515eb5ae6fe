/* Plain stand-in for androidx.media3 (not served here): media3's Tracks. The stand-in player decodes
 * nothing, so it reports Tracks.EMPTY. It renders nothing. */
package androidx.media3.common;

import com.google.common.collect.ImmutableList;

import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(ImmutableList.<Group>of());
    private final ImmutableList<Group> groups;

    public Tracks(List<Group> groups) {
        this.groups = ImmutableList.copyOf(groups);
    }

    public ImmutableList<Group> getGroups() { return groups; }

    public boolean isEmpty() { return groups.isEmpty(); }

    public static final class Group {
        public final int length;
        private final Format[] formats;
        private final boolean[] trackSelected;

        /** Stand-in form: the group's formats and which of them are selected. */
        public Group(Format[] formats, boolean[] trackSelected) {
            this.length = formats.length;
            this.formats = formats.clone();
            this.trackSelected = trackSelected.clone();
        }

        public Format getTrackFormat(int trackIndex) { return formats[trackIndex]; }

        public boolean isTrackSelected(int trackIndex) { return trackSelected[trackIndex]; }
    }
}
