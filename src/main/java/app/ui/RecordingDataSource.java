/*
 * Serves the file that the service is writing for one channel, reading RecordService's static
 * state on every call instead of keeping its own copy. The open step waits for the file, starts
 * near its end and returns -1. Reads block in short sleeps until data arrives and end once the
 * service stops recording that channel. close clears the file, so the URI reports null again.
 */
package app.ui;

import android.net.Uri;

import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSpec;

import com.kj.glassiptv.RecordService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;

/**
 * Lets the player read the current recording while it is still being written. Opening seeks to
 * about eight seconds (by the measured write rate, 1 to 40 MB) before the end of the file; reads
 * wait at the end of the file for more data and follow the service to a new file.
 */
public final class RecordingDataSource extends BaseDataSource {

    /** The URI reported while the source is open. */
    public static final Uri RECORDING_URI = Uri.parse("recording://now");

    /**
     * Compared with the active recording's channelKey, so the source serves only this channel's
     * recording.
     */
    public final String recordingId;
    /**
     * Set between the open step and close, and null otherwise.
     */
    public RandomAccessFile file;
    /**
     * Path of the open file; it is compared with the service's current path to notice a switch to
     * a new file.
     */
    public String currentPath;

    public RecordingDataSource(String channelKey) {
        super(false);
        this.recordingId = channelKey;
    }

    /**
     * Sleeps 50 ms per poll. It throws FileNotFoundException once no recording is active, and on
     * interrupt it restores the thread's interrupt flag before throwing InterruptedIOException.
     */
    public static void waitForFile() throws FileNotFoundException, InterruptedIOException {
        if (RecordService.active == null)
            throw new FileNotFoundException("the recording ended");
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }

    @Override
    public long open(DataSpec spec) throws IOException {
        transferInitializing(spec);
        RecordingInfo active = RecordService.active;
        // Fails at once when nothing is recording or another channel is recording.
        if (active == null || !active.channelKey.equals(recordingId)) {
            throw new FileNotFoundException("not recording");
        }
        currentPath = active.filePath;
        File file1 = new File(currentPath);
        // Polls in 50 ms steps until the service has created the file.
        while (!file1.exists()) {
            RecordingDataSource.waitForFile();
        }
        file = new RandomAccessFile(file1, "r");
        RecordingInfo rec = RecordService.active;
        long now = System.currentTimeMillis() - RecordService.rateStartTime;
        // Write rate in bytes per second since RecordService.rateStartTime. It is zero when there is no
        // recording, rateStartTime is 0 or fewer than 3000 ms have passed; 30,000,000 bytes above
        // rateStartBytes in 10,000 ms gives 3,000,000.
        long bps = rec == null || RecordService.rateStartTime == 0 || now < 3000 ? 0 : Math.max(0, rec.bytesWritten - RecordService.rateStartBytes) * 1000 / now;
        // Eight seconds of data, clamped between 1 MiB and 40 MiB: 3,000,000 bytes per second
        // gives 24,000,000, and a zero rate gives 1,048,576.
        long maxBytes = Math.max(1048576L, Math.min(41943040L, bps * 8000 / 1000));
        // A file shorter than the window is read from its start.
        file.seek(Math.max(0, file.length() - maxBytes));
        transferStarted(spec);
        // -1 is returned whatever the file's size.
        return -1;
    }

    @Override
    public void close() throws IOException {
        // Closing twice, or before opening, does nothing.
        if (file == null) return;
        try {
            file.close();
        } finally {
            file = null;
            transferEnded();
        }
    }

    @Override
    public Uri getUri() {
        // Reports the fixed URI only while a file is open.
        return file == null ? null : RECORDING_URI;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // A zero-length request returns 0 without touching the file.
        if (length == 0)
            return 0;
        int read;
        while (true) {
            RecordingInfo rec = RecordService.active;
            // A read of 0 or -1 at the current end of the file does not end the stream; the loop
            // checks the recording and tries again.
            if ((read = file.read(buffer, offset, length)) > 0)
                break;
            if (rec == null ||
                    !rec.channelKey.equals(recordingId)) {
                // The recording ended: this is also the end of the data source.
                return -1;
            }
            // After a switch, the old file is kept until the new one exists. When the path is
            // unchanged and no data came, the loop waits 50 ms and retries, or throws if the
            // recording ended during the wait.
            if (!rec.filePath.equals(currentPath)) {
                // The service switched to another file: follow it once it exists.
                if (new File(rec.filePath).exists()) {
                    file.close();
                    currentPath = rec.filePath;
                    file = new RandomAccessFile(currentPath, "r");
                }
            } else
                RecordingDataSource.waitForFile();
        }
        // Only a positive count reaches this point.
        bytesTransferred(read);
        return read;
    }
}
