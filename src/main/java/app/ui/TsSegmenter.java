/*
 * Turns a raw MPEG-TS byte stream into numbered .ts files in the folder of a DownloadTask. feed
 * realigns incoming bytes on 188-byte packets and hands each packet to parsePacket. parsePacket
 * learns the PIDs from the PAT and PMT, reads PES start timestamps on the video PID (or the audio
 * PID when there is no video), decides cut points and appends packets to the open segment. At each
 * cut, flushSegment writes the buffer, records a ResultInfo in the task's pending list and deletes
 * old files, then startSegment reopens the buffer with the saved tables in front. reset clears all
 * stream state so the next bytes are treated as a new stream.
 */
package app.ui;

import app.tasks.DispatchTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Minimal MPEG-TS segmenter. Parses raw 188-byte packets, tracks PAT/PMT to find the
 * video and audio PIDs, and cuts segments on keyframes once a segment holds at least 3 s.
 * A timestamp jump marks the next segment as a discontinuity.
 */
public final class TsSegmenter {
    /**
     * Every offset step, copy and write in this class uses this fixed packet size.
     */
    private static final int PKT = 188;
    // The last PAT packet and the buffered PMT packets are written at the head of every segment.
    public final DispatchTask storage;
    public final byte[] packetBuf = new byte[PKT * 2];
    /**
     * Holds up to 4 raw PMT packets. It is cleared when a new PMT section starts or the PMT PID
     * changes.
     */
    public final ArrayList pmtPackets = new ArrayList();
    /**
     * Number of bytes of an incomplete packet held in packetBuf between feed calls, from 0 to 187.
     */
    public int bufferedBytes;
    /**
     * True once a staged packet began with the sync byte 0x47 (71). This enables the zero-copy
     * fast path in feed.
     */
    public boolean synced;
    public final SegmentBuffer buffer;
    public long segmentStartPts = -1;
    public long lastPts = -1;
    public boolean segmentOpen;
    public boolean discontinuity;
    /**
     * Copy of the most recent PAT packet, or null until one is seen or after reset.
     */
    public byte[] lastPacket;
    public int pmtPid = -1;
    public int videoPid = -1;
    public int audioPid = -1;
    /**
     * Stream types from the last parsed PMT, or -1 when none was found. They are volatile so reads
     * from other threads see the latest value.
     */
    public volatile int videoStreamType = -1;
    public volatile int audioStreamType = -1;
    /**
     * Writing the PAT and PMT first lets a reader of each segment file find the program's streams
     * without earlier files. The PTS given here becomes the base for the next duration check.
     */
    public final void startSegment(long pts) throws IOException {
        this.buffer.reset();
        if (this.lastPacket != null) this.buffer.write(this.lastPacket, 0, PKT);
        for (byte[] pmtPacket : (ArrayList<byte[]>) pmtPackets) this.buffer.write(pmtPacket, 0, PKT);
        this.segmentStartPts = pts;
        this.segmentOpen = true;
    }

    public TsSegmenter(DispatchTask storage) {
        // 4 MiB is only the starting capacity. The buffer grows as needed up to the 48 MiB cut in
        // parsePacket.
        this.buffer = new SegmentBuffer(4194304);
        this.storage = storage;
    }

    /**
     * Consumes bytes 0 to len-1 of data. A partial packet at the end is kept in packetBuf and
     * completed by the next call.
     */
    public final void feed(byte[] data, int len) throws IOException {
        int o = 0;
        while (o < len) {
            // Fast path: when aligned, with nothing staged and a whole packet starting with 0x47
            // available, the packet is parsed in place without copying.
            if (this.bufferedBytes == 0 && this.synced && len - o >= 188 && data[o] == 71) {
                parsePacket(data, o);
                o += 188;
            } else {
                int take = Math.min(188 - this.bufferedBytes, len - o);
                System.arraycopy(data, o, this.packetBuf, this.bufferedBytes, take);
                this.bufferedBytes += take;
                o += take;
                // The packet is still incomplete, so the rest of data has been used up and the
                // method waits for more bytes.
                if (this.bufferedBytes < 188) return;
                if (this.packetBuf[0] == 71) {
                    this.synced = true;
                    this.bufferedBytes = 0;
                    parsePacket(this.packetBuf, 0);
                } else {
                    this.synced = false;
                    // Resync: searches the staged packet from index 1 for the next 0x47 and moves
                    // everything from there to the front. For example, a sync byte at index 5
                    // keeps 183 bytes. If none is found, sync reaches 188 and all bytes are
                    // dropped.
                    int sync = 1;
                    while (sync < 188 && this.packetBuf[sync] != 71) sync++;
                    int left = 188 - sync;
                    System.arraycopy(this.packetBuf, sync, this.packetBuf, 0, left);
                    this.bufferedBytes = left;
                }
            }
        }
    }

    /**
     * Reads the transport header, updates PAT and PMT state, picks cut points from PES starts on
     * the timing PID, and then appends the packet to the open segment.
     */
    public final void parsePacket(byte[] p, int o) throws IOException {
        boolean keyframe;
        boolean payloadStart = (p[o + 1] & 64) != 0;
        int pid = ((p[o + 1] & 31) << 8) | (p[o + 2] & 255);
        // Adaptation field control: bit 2 means an adaptation field is present, and bit 1 means a
        // payload follows.
        int afc = (p[o + 3] >> 4) & 3;
        int pos = o + 4;
        if ((afc & 2) != 0) {
            int af = p[pos] & 255;
            // random access indicator in the adaptation field
            keyframe = af > 0 && (p[o + 5] & 64) != 0;
            pos += af + 1;
        } else {
            keyframe = false;
        }
        // There is no payload when the flag is clear or the adaptation field fills the rest of the
        // packet.
        boolean hasPayload = (afc & 1) != 0 && pos < o + 188;
        if (pid == 0) {
            if (hasPayload && payloadStart) {
                int pointer = o + 188;
                // Skips the pointer field to reach the start of the section.
                int section = pos + (p[pos] & 255) + 1;
                if (section + 8 <= pointer && p[section] == 0) {
                    // Section end is the 12-bit section length minus the 4 CRC bytes, clamped to
                    // the packet. For example, length 13 leaves room for one 4-byte program entry
                    // at section+8.
                    int sectionEnd = Math.min(pointer, section + 3 + (((p[section + 1] & 15) << 8) | (p[section + 2] & 255)) - 4);
                    int entry = section + 8;
                    while (entry + 4 <= sectionEnd) {
                        int program = ((p[entry] & 255) << 8) | (p[entry + 1] & 255);
                        // Entries with program number 0 do not name a PMT, so they are skipped.
                        // Only the first other entry is used.
                        if (program == 0) {
                            entry += 4;
                            continue;
                        }
                        int pmt = ((p[entry + 2] & 31) << 8) | (p[entry + 3] & 255);
                        // A new PMT PID invalidates the stored PMT packets and the stream PIDs
                        // learned from the old table.
                        if (pmt != this.pmtPid) {
                            this.pmtPid = pmt;
                            this.pmtPackets.clear();
                            this.audioPid = -1;
                            this.videoPid = -1;
                        }
                        break;
                    }
                }
                // The whole PAT packet is kept even when the section check fails, so the next
                // segment still begins with it.
                this.lastPacket = Arrays.copyOfRange(p, o, pointer);
            }
        } else if (pid == this.pmtPid && hasPayload) {
            if (payloadStart) {
                this.pmtPackets.clear();
                int pointer = o + 188;
                int section = pos + (p[pos] & 255) + 1;
                if (section + 12 <= pointer && p[section] == 2) {
                    int sectionEnd = Math.min(pointer, section + 3 + (((p[section + 1] & 15) << 8) | (p[section + 2] & 255)) - 4);
                    // Skips the program-level descriptors to reach the list of elementary streams.
                    int programInfoLen = ((p[section + 10] & 15) << 8) | (p[section + 11] & 255);
                    int entry = section + 12 + programInfoLen;
                    int foundVideoPid = -1;
                    int foundAudioPid = -1;
                    int foundVideoType = -1;
                    int foundAudioType = -1;
                    while (entry + 5 <= sectionEnd) {
                        int streamType = p[entry] & 255;
                        int elementPid = ((p[entry + 1] & 31) << 8) | (p[entry + 2] & 255);
                        int esLen = ((p[entry + 3] & 15) << 8) | (p[entry + 4] & 255);
                        // The first matching video entry and the first matching audio entry win.
                        // Later entries of the same kind are ignored.
                        if (foundVideoPid < 0 && (streamType == 27 || streamType == 36 || streamType == 2 || streamType == 1)) {
                            foundVideoPid = elementPid;
                            foundVideoType = streamType;
                        } else if (foundAudioPid < 0 && (streamType == 15 || streamType == 17 || streamType == 3 || streamType == 4 || streamType == 129 || streamType == 135)) {
                            foundAudioPid = elementPid;
                            foundAudioType = streamType;
                        } else if (foundAudioPid < 0 && streamType == 6) {
                            int descLimit = Math.min(sectionEnd, entry + 5 + esLen);
                            int desc = entry + 5;
                            while (desc + 2 <= descLimit) {
                                int tag = p[desc] & 255;
                                if (tag == 106 || tag == 122) {
                                    foundAudioPid = elementPid;
                                    foundAudioType = tag == 106 ? 129 : 135;
                                }
                                // Each descriptor is 2 header bytes plus its length byte's value.
                                desc += (p[desc + 1] & 255) + 2;
                            }
                        }
                        entry += 5 + esLen;
                    }
                    this.videoPid = foundVideoPid;
                    this.audioPid = foundAudioPid;
                    this.videoStreamType = foundVideoType;
                    this.audioStreamType = foundAudioType;
                }
            }
            // Continuation packets of a PMT are stored too, capped at 4 so the head of each
            // segment stays small.
            if (this.pmtPackets.size() < 4) this.pmtPackets.add(Arrays.copyOfRange(p, o, o + 188));
        }
        int videoPid = this.videoPid;
        // Timing and cut points follow the video PID, or the audio PID when the stream has no
        // video.
        int pcrPid = videoPid >= 0 ? videoPid : this.audioPid;
        if (pcrPid >= 0 && pid == pcrPid && payloadStart && hasPayload) {
            int pointer = o + 188;
            // A PES header is parsed only if it starts with 00 00 01 and at least 14 bytes remain,
            // enough for the PTS.
            if (pos + 14 <= pointer && p[pos] == 0 && p[pos + 1] == 0 && p[pos + 2] == 1) {
                long pts;
                // If the PTS flag is clear, pts is -1. Such a packet can still open a segment, but
                // it cannot drive the duration check.
                if ((p[pos + 7] & 128) == 0) {
                    pts = -1L;
                } else {
                    // Builds the 33-bit PTS from the five bytes, skipping their marker bits.
                    pts = ((long) ((p[pos + 9] >> 1) & 7) << 30) | ((p[pos + 10] & 255L) << 22) | ((long) ((p[pos + 11] >> 1) & 127) << 15) | ((p[pos + 12] & 255L) << 7) | ((p[pos + 13] >> 1) & 127);
                }
                boolean isKeyframe = true;
                // With no video PID, every audio PES start is a possible cut point. Video needs
                // the random access flag or a keyframe found in the payload scan.
                if (videoPid >= 0 && !keyframe) {
                    // scan the PES payload for a keyframe start code
                    isKeyframe = false;
                    // Scanning starts after the PES header, whose extra length is the byte at
                    // pos+8.
                    int es = pos + 9 + (p[pos + 8] & 255);
                    while (es + 3 < pointer) {
                        if (p[es] == 0 && p[es + 1] == 0 && p[es + 2] == 1) {
                            // For type 36 this uses HEVC-style NAL headers and accepts types 16–21
                            // and 32–33. Type 27 uses H.264-style headers and accepts 5 and 7.
                            // Other types look for a start code followed by byte 179.
                            if (this.videoStreamType == 36) {
                                int nalType5 = (p[es + 3] >> 1) & 63;
                                if ((nalType5 >= 16 && nalType5 <= 21) || nalType5 == 32 || nalType5 == 33) {
                                    isKeyframe = true;
                                    break;
                                }
                            } else if (this.videoStreamType == 27) {
                                int nalType5 = p[es + 3] & 31;
                                if (nalType5 == 5 || nalType5 == 7) {
                                    isKeyframe = true;
                                    break;
                                }
                            } else if ((p[es + 3] & 255) == 179) {
                                isKeyframe = true;
                                break;
                            }
                        }
                        es++;
                    }
                }
                if (isKeyframe) {
                    if (!segmentOpen) {
                        // The first segment waits until both a PAT and a PMT packet are stored, so
                        // it can begin with them.
                        if (lastPacket != null && !pmtPackets.isEmpty()) startSegment(pts);
                    } else if (pts >= 0 && segmentStartPts >= 0) {
                        // PTS ticks at 90 kHz. For example, a difference of 270000 ticks is 3.0 s,
                        // which is enough to cut.
                        double duration = (pts - segmentStartPts) / 90000.0;
                        boolean pathological = duration < -1 || duration > 60;
                        if (pathological || duration >= 3) {
                            // A jump backwards of more than 1 s or forwards of more than 60 s
                            // forces a cut. The duration is then taken from the last good PTS, at
                            // least 1 s, or 3 s if that PTS gives nothing. For example, 180000
                            // ticks gives 2.0 s.
                            if (pathological) duration = Math.max(1.0d, lastPts > segmentStartPts ? (lastPts - segmentStartPts) / 90000.0 : 3.0d);
                            flushSegment(duration);
                            if (pathological) this.discontinuity = true;
                            startSegment(pts);
                        }
                    }
                }
                // lastPts is updated only after the cut decision, so a jump is measured against
                // the previous timestamp.
                if (pts >= 0) this.lastPts = pts;
            }
        }
        // The packet that triggered a cut is written after startSegment, so it becomes the first
        // packet after the tables in the new segment.
        if (segmentOpen) {
            this.buffer.write(p, o, PKT);
            // Above 48 MiB, a cut is forced without waiting for a keyframe. The new segment takes
            // lastPts as its base.
            if (this.buffer.size() > 50331648) {
                double duration = lastPts > segmentStartPts ? (lastPts - segmentStartPts) / 90000.0 : 3.0d;
                flushSegment(duration);
                startSegment(lastPts);
            }
        }
    }

    /**
     * Writes the buffered bytes to <count>.ts in the task's folder. It then adds a ResultInfo,
     * with duration in score and the discontinuity flag in enabled, to the task's pending list.
     * Finally it deletes the oldest files beyond the limit and closes the segment.
     */
    public final void flushSegment(double duration) throws IOException {
        DownloadTask store = (DownloadTask) storage.target;
        byte[] data = buffer.getBuffer();
        int size = buffer.size();
        // Durations are at least 0.1 s, even when the caller passes zero or a negative value.
        double duration2 = Math.max(0.1d, duration);
        boolean discontinuity2 = this.discontinuity;
        ResultInfo seg = new ResultInfo();
        seg.score = duration2;
        seg.enabled = discontinuity2;
        synchronized (store.pending) {
            // Numbering continues from the last pending segment, or from lastIndex when the list
            // is empty. For example, an empty list with lastIndex 40 writes 41.ts.
            int pendingCount = store.pending.isEmpty() ? store.lastIndex : ((ResultInfo) store.pending.get(store.pending.size() - 1)).count;
            seg.count = pendingCount + 1;
        }
        // The file is written outside the lock and added to pending only after the write finishes,
        // so a listed segment always exists on disk.
        File out = new File(store.file, seg.count + ".ts");
        try (FileOutputStream fos = new FileOutputStream(out)) {
            fos.write(data, 0, size);
        }
        synchronized (store.pending) {
            store.pending.add(seg);
            // With retryCount 0, only the newest 12 segments are kept. Otherwise up to 28 are
            // kept, and the oldest is removed only while its number is below lastIndex - 15.
            for (int keep = store.retryCount == 0 ? 12 : 28; store.pending.size() > keep && (store.retryCount == 0 || ((ResultInfo) store.pending.get(0)).count < store.lastIndex - 15); ) {
                ResultInfo old = (ResultInfo) store.pending.remove(0);
                // Dropping a segment that carried the discontinuity flag increments the task's
                // state counter.
                if (old.enabled) store.state++;
                new File(store.file, old.count + ".ts").delete();
            }
        }
        // The flag marks only the first segment after a jump. Clearing segmentOpen means packets
        // are dropped until startSegment runs.
        this.discontinuity = false;
        this.segmentOpen = false;
    }

    public final void reset() {
        this.buffer.reset();
        this.segmentOpen = false;
        this.bufferedBytes = 0;
        this.synced = false;
        // The first segment written after a reset is flagged as a discontinuity.
        this.discontinuity = true;
        this.lastPacket = null;
        this.pmtPackets.clear();
        this.audioPid = -1;
        this.videoPid = -1;
        this.pmtPid = -1;
    }
}
