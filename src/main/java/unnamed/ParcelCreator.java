package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelCreator implements Parcelable.Creator<PendingAction2> {
    public final byte kind;

    public ParcelCreator(byte kind) {
        this.kind = kind;
    }

    @Override
    public PendingAction2 createFromParcel(Parcel parcel) {
        return new PendingAction2(parcel);
    }

    @Override
    public PendingAction2[] newArray(int size) {
        return new PendingAction2[size];
    }
}
