/*
 * Decodes one SCTE-35 splice_info_section from a buffer into at most one SpliceCommand, wrapped in
 * a DecodeResult. A bit reader pulls the packed header fields. A byte reader over the same bytes
 * then skips that header and parses the command body that its type selects: null, schedule,
 * insert, time signal or private. Splice times get the section's pts adjustment and are mapped
 * through a TimestampAdjuster that is kept between calls and replaced whenever the request's
 * offset changes. Unknown types, and private commands whose length does not fit, yield an empty
 * result.
 */
package scte35;

import androidx.media3.common.C;

import bits.BitReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import decoding.DecodeResult;
import decoding.StreamEntry;

import media.ByteReader;
import media.TimestampAdjuster;

import buffers.RequestHeader;

import androidx.media3.extractor.metadata.SimpleMetadataDecoder;

public final class SpliceInfoDecoder extends SimpleMetadataDecoder {
    
    public final BitReader bitBuffer;
    
    public final ByteReader byteBuffer;
    
    /**
     * Kept across calls to decode; only the first call or a changed offset replaces it.
     */
    public TimestampAdjuster timestampAdjuster;
    
    public SpliceInfoDecoder() {
        this.byteBuffer = new ByteReader();
        this.bitBuffer = new BitReader();
    }
    
    @Override
    public final DecodeResult decode(final RequestHeader inputBuffer, final ByteBuffer buffer) {
        final TimestampAdjuster timestampAdjuster = this.timestampAdjuster;
        reuseAdjuster: {
            if (timestampAdjuster != null) {
                final long subsampleOffset = inputBuffer.offsetUs;
                long ptsTimeOffset;
                synchronized (timestampAdjuster) {
                    ptsTimeOffset = timestampAdjuster.timestampOffsetUs;
                }
                // An equal offset keeps the current adjuster, so a stream decoded with a steady
                // offset reuses one instance.
                if (subsampleOffset == ptsTimeOffset) {
                    break reuseAdjuster;
                }
            }
            // A changed offset needs a fresh adjuster.
            (this.timestampAdjuster = new TimestampAdjuster(inputBuffer.timeUs)).adjustSampleTimestamp(inputBuffer.timeUs - inputBuffer.offsetUs);
        }
        final byte[] array = buffer.array();
        final int limit = buffer.limit();
        final ByteReader byteBuffer = this.byteBuffer;
        // Both readers are reset over the same array and limit but advance on their own: the bit
        // reader covers the header and the byte reader covers the command body.
        byteBuffer.reset(array, limit);
        final BitReader bitBuffer = this.bitBuffer;
        bitBuffer.reset(array, limit);
        // Section header fields in front of pts_adjustment.
        bitBuffer.skipBits(39);
        // pts_adjustment is 33 bits wide. The single high bit is shifted up to bit 32 and ORed
        // with the next 32 bits, so 1 and 0x00000010 give 0x100000010.
        final long ptsAdjustment = (long) bitBuffer.readBits(1) << 32 | bitBuffer.readBits(32);
        bitBuffer.skipBits(20);
        // Header bits read so far are 39 + 33 + 20 = 92. The 12-bit length and 8-bit type bring
        // the total to 112 bits, exactly the 14 bytes the byte reader skips below.
        final int spliceCommandLength = bitBuffer.readBits(12);
        final int spliceCommandType = bitBuffer.readBits(8);
        // Moves the byte reader to the start of the splice command.
        byteBuffer.skipBytes(14);
        final SpliceCommand command;
        if (spliceCommandType == 0) {
            command = new SpliceNullCommand();
        } else if (spliceCommandType == 255) {
            final long identifier = byteBuffer.readUnsignedInt();
            // The command length includes the 4 identifier bytes, so a length of 10 leaves a
            // 6-byte payload.
            final int payloadLength = spliceCommandLength - 4;
            // The payload follows the 14 header bytes and the 4 identifier bytes.
            if (payloadLength < 0 || payloadLength > limit - 18) {
                // A null here makes the method return an empty result. For example, a 6-byte
                // payload with limit 20 is rejected, because only 2 bytes remain after offset 18.
                command = null;
            } else {
                final byte[] payload = new byte[payloadLength];
                byteBuffer.readBytes(payload, 0, payloadLength);
                command = new PrivateCommand(identifier, payload, ptsAdjustment);
            }
        } else if (spliceCommandType == 4) {
            // Schedule command: an unsigned count of events, each parsed in stream order.
            final int eventCount = byteBuffer.readUnsignedByte();
            final ArrayList<ScheduleEvent> events = new ArrayList<ScheduleEvent>(eventCount);
            for (int eventIndex = 0; eventIndex < eventCount; ++eventIndex) {
                final long spliceEventId = byteBuffer.readUnsignedInt();
                // Only the top bit of this byte is the cancel flag; the other seven bits are
                // ignored.
                final boolean cancelIndicator = (byteBuffer.readUnsignedByte() & 0x80) != 0;
                ArrayList<ScheduleComponent> components = new ArrayList<ScheduleComponent>();
                long utcSpliceTime;
                long breakDuration;
                boolean outOfNetworkIndicator;
                boolean programSpliceFlag;
                boolean autoReturn;
                int uniqueProgramId;
                int availNum;
                int availsExpected;
                if (!cancelIndicator) {
                    final int flags = byteBuffer.readUnsignedByte();
                    outOfNetworkIndicator = (flags & 0x80) != 0;
                    programSpliceFlag = (flags & 0x40) != 0;
                    final boolean durationFlag = (flags & 0x20) != 0;
                    // A program-wide splice carries one 32-bit UTC time; otherwise each component
                    // brings its own tag and time below. C.TIME_UNSET marks every absent
                    // time in this decoder.
                    utcSpliceTime = programSpliceFlag ? byteBuffer.readUnsignedInt() : C.TIME_UNSET;
                    if (!programSpliceFlag) {
                        final int componentCount = byteBuffer.readUnsignedByte();
                        components = new ArrayList<ScheduleComponent>(componentCount);
                        for (int componentIndex = 0; componentIndex < componentCount; ++componentIndex) {
                            final int componentTag = byteBuffer.readUnsignedByte();
                            final long componentSpliceTime = byteBuffer.readUnsignedInt();
                            components.add(new ScheduleComponent(componentTag, componentSpliceTime));
                        }
                    }
                    if (durationFlag) {
                        final long durationFlags = byteBuffer.readUnsignedByte();
                        autoReturn = (durationFlags & 0x80L) != 0L;
                        // Converts the 33-bit break duration from 90 kHz ticks to microseconds,
                        // multiplying before dividing, so 90000 ticks become 1000000. Even 2^33 -
                        // 1 ticks times 1000 fits in a long.
                        breakDuration = ((durationFlags & 1L) << 32 | byteBuffer.readUnsignedInt()) * 1000L / 90L;
                    } else {
                        breakDuration = C.TIME_UNSET;
                        autoReturn = false;
                    }
                    // These three trailing fields follow whether or not a duration was present.
                    uniqueProgramId = byteBuffer.readUnsignedShort();
                    availNum = byteBuffer.readUnsignedByte();
                    availsExpected = byteBuffer.readUnsignedByte();
                } else {
                    // A cancelled event has no further bytes, so every other field takes a
                    // default.
                    utcSpliceTime = C.TIME_UNSET;
                    breakDuration = C.TIME_UNSET;
                    outOfNetworkIndicator = false;
                    programSpliceFlag = false;
                    autoReturn = false;
                    uniqueProgramId = 0;
                    availNum = 0;
                    availsExpected = 0;
                }
                events.add(new ScheduleEvent(spliceEventId, cancelIndicator, outOfNetworkIndicator, programSpliceFlag, components, utcSpliceTime, autoReturn, breakDuration, uniqueProgramId, availNum, availsExpected));
            }
            command = new SpliceScheduleCommand(events);
        } else if (spliceCommandType == 5) {
            // Never null at this point: the block at the top of the method either kept the
            // existing adjuster or created one.
            final TimestampAdjuster adjuster = this.timestampAdjuster;
            final long spliceEventId = byteBuffer.readUnsignedInt();
            final boolean cancelIndicator = (byteBuffer.readUnsignedByte() & 0x80) != 0;
            List<SpliceInsertComponent> componentSpliceList = Collections.emptyList();
            long breakDuration = C.TIME_UNSET;
            long programSpliceTime;
            boolean outOfNetworkIndicator;
            boolean programSpliceFlag;
            boolean spliceImmediateFlag;
            boolean autoReturn;
            int uniqueProgramId;
            int availNum;
            int availsExpected;
            if (!cancelIndicator) {
                final int flags = byteBuffer.readUnsignedByte();
                outOfNetworkIndicator = (flags & 0x80) != 0;
                programSpliceFlag = (flags & 0x40) != 0;
                final boolean durationFlag = (flags & 0x20) != 0;
                spliceImmediateFlag = (flags & 0x10) != 0;
                // The program splice_time is present only for a program-wide splice that is not
                // immediate. parseSpliceTime consumes its bytes and applies ptsAdjustment.
                programSpliceTime = programSpliceFlag && !spliceImmediateFlag ? TimeSignalCommand.parseSpliceTime(ptsAdjustment, byteBuffer) : C.TIME_UNSET;
                if (!programSpliceFlag) {
                    final int componentCount = byteBuffer.readUnsignedByte();
                    final ArrayList<SpliceInsertComponent> components = new ArrayList<SpliceInsertComponent>(componentCount);
                    for (int componentIndex = 0; componentIndex < componentCount; ++componentIndex) {
                        final int componentTag = byteBuffer.readUnsignedByte();
                        long componentSpliceTime;
                        // Immediate splices carry no per-component time in the stream, so only the
                        // tag byte is read.
                        if (!spliceImmediateFlag) {
                            componentSpliceTime = TimeSignalCommand.parseSpliceTime(ptsAdjustment, byteBuffer);
                        } else {
                            componentSpliceTime = C.TIME_UNSET;
                        }
                        // Each component keeps both the raw PTS and the value the adjuster maps it
                        // to.
                        components.add(new SpliceInsertComponent(componentTag, componentSpliceTime, adjuster.adjustTimestamp(componentSpliceTime)));
                    }
                    componentSpliceList = components;
                }
                if (durationFlag) {
                    final long durationFlags = byteBuffer.readUnsignedByte();
                    autoReturn = (durationFlags & 0x80L) != 0L;
                    // Same tick-to-microsecond conversion as in the schedule case.
                    breakDuration = ((durationFlags & 1L) << 32 | byteBuffer.readUnsignedInt()) * 1000L / 90L;
                } else {
                    // breakDuration keeps its initial absent marker.
                    autoReturn = false;
                }
                uniqueProgramId = byteBuffer.readUnsignedShort();
                availNum = byteBuffer.readUnsignedByte();
                availsExpected = byteBuffer.readUnsignedByte();
            } else {
                programSpliceTime = C.TIME_UNSET;
                breakDuration = C.TIME_UNSET;
                outOfNetworkIndicator = false;
                programSpliceFlag = false;
                spliceImmediateFlag = false;
                autoReturn = false;
                uniqueProgramId = 0;
                availNum = 0;
                availsExpected = 0;
            }
            command = new SpliceInsertCommand(spliceEventId, cancelIndicator, outOfNetworkIndicator, programSpliceFlag, spliceImmediateFlag, programSpliceTime, adjuster.adjustTimestamp(programSpliceTime), componentSpliceList, autoReturn, breakDuration, uniqueProgramId, availNum, availsExpected);
        } else if (spliceCommandType == 6) {
            final TimestampAdjuster adjuster = this.timestampAdjuster;
            final long spliceTime = TimeSignalCommand.parseSpliceTime(ptsAdjustment, byteBuffer);
            // Time signal: a single splice_time, stored raw and also mapped through the adjuster.
            command = new TimeSignalCommand(spliceTime, adjuster.adjustTimestamp(spliceTime));
        } else {
            command = null;
        }
        // Unknown command types also end up here and give an empty result rather than an
        // exception.
        if (command == null) {
            return new DecodeResult();
        }
        return new DecodeResult(new StreamEntry[] { command });
    }
}
