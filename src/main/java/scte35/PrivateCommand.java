/*
 * Holds a SCTE-35 private command, with its identifier, raw payload and pts adjustment, and
 * carries it through a Parcel.
 */
package scte35;

import android.os.Parcel;
import android.os.Parcelable;

import parcels.CreatorFactory;

public final class PrivateCommand extends SpliceCommand {
    
    public static final Parcelable.Creator<PrivateCommand> CREATOR = new CreatorFactory(2);
    
    public final long identifier;
    
    /**
     * Stored as given; the Parcel constructor builds a fresh array with createByteArray.
     */
    public final byte[] payload;
    
    public final long ptsAdjustment;

    public PrivateCommand(final long identifier, final byte[] payload, final long ptsAdjustment) {
        this.ptsAdjustment = ptsAdjustment;
        this.identifier = identifier;
        this.payload = payload;
    }
    
    @Override
    public String toString() {
        return "SCTE-35 PrivateCommand { ptsAdjustment=" + this.ptsAdjustment + ", identifier= " + this.identifier + " }";
    }
    
    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeLong(this.ptsAdjustment);
        parcel.writeLong(this.identifier);
        parcel.writeByteArray(this.payload);
    }
    
    /**
     * Reads the fields in exactly the order writeToParcel writes them: ptsAdjustment, identifier,
     * then payload. Any change to one method must be made in the other too.
     */
    public PrivateCommand(final Parcel parcel) {
        this.ptsAdjustment = parcel.readLong();
        this.identifier = parcel.readLong();
        this.payload = parcel.createByteArray();
    }
}
