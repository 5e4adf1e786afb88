/*
 * A Parcelable creator for IntentSenderRequest: createFromParcel rebuilds one request from the
 * parcel's data, and newArray gives an array of the requested size.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelCreator implements Parcelable.Creator<IntentSenderRequest> {
    public final byte kind;

    public ParcelCreator(byte kind) {
        this.kind = kind;
    }

    @Override
    public IntentSenderRequest createFromParcel(Parcel parcel) {
        return new IntentSenderRequest(parcel);
    }

    @Override
    public IntentSenderRequest[] newArray(int size) {
        // The elements start null, and the Parcel framework fills them.
        return new IntentSenderRequest[size];
    }
}
