/*
 * Holds a SCTE-35 time signal's PTS and its mapped playback position. Also parses splice_time
 * fields for the decoder.
 */
package scte35;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.media3.common.C;

import parcels.CreatorFactory;
import media.ByteReader;

public final class TimeSignalCommand extends SpliceCommand {
    
    public static final Parcelable.Creator<TimeSignalCommand> CREATOR = new CreatorFactory(6);
    
    public final long playbackPositionUs;
    
    public final long ptsTime;

    public TimeSignalCommand(final long ptsTime, final long playbackPositionUs) {
        this.ptsTime = ptsTime;
        this.playbackPositionUs = playbackPositionUs;
    }
    
    /**
     * Reads a splice_time: one flag byte and, when its top bit is set, four more bytes. The 33-bit
     * PTS (bit 0 of the flag byte above the 32-bit value) is added to ptsAdjustment and masked to
     * 33 bits, so flag 0x81, value 0xFFFFFFFF and ptsAdjustment = 1 wrap to 0. Without the top bit
     * only one byte is consumed and C.TIME_UNSET is returned.
     */
    public static long parseSpliceTime(final long ptsAdjustment, final ByteReader byteReader) {
        final long flags = byteReader.readUnsignedByte();
        long ptsTime = C.TIME_UNSET;
        if ((0x80L & flags) != 0x0L) {
            ptsTime = (ptsAdjustment + ((flags & 0x1L) << 32L | byteReader.readUnsignedInt()) & 0x1FFFFFFFFL);
        }
        return ptsTime;
    }
    
    @Override
    public String toString() {
        return "SCTE-35 TimeSignalCommand { ptsTime=" + this.ptsTime + ", playbackPositionUs= " + this.playbackPositionUs + " }";
    }
    
    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeLong(this.ptsTime);
        parcel.writeLong(this.playbackPositionUs);
    }
}
