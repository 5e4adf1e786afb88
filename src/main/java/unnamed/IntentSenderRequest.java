/*
 * Parcelable bundle of an IntentSender, an Intent, a request code and flags. writeToParcel and the
 * Parcel constructor must handle the same four fields in the same order, or every field after a
 * mismatch is misread. CREATOR is the Parcelable hook that rebuilds instances from a parcel.
 */
package unnamed;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * Fields are parcelled in a fixed order: sender, intent, requestCode, flags.
 */
public final class IntentSenderRequest implements Parcelable {
    public static final Parcelable.Creator<IntentSenderRequest> CREATOR = new ParcelCreator((byte) 1);
    public final IntentSender sender;
    public final Intent intent;
    public final int requestCode;
    public final int flags;

    /**
     * Reads in exactly the order writeToParcel writes. The sender must be present, but the intent
     * is not checked and may be null.
     */
    public IntentSenderRequest(Parcel parcel) {
        Object senderParcel = parcel.readParcelable(IntentSender.class.getClassLoader());
        // A null sender throws here, before any field is assigned.
        Objects.requireNonNull(senderParcel);
        Intent intent = (Intent) parcel.readParcelable(Intent.class.getClassLoader());
        int i = parcel.readInt();
        int i2 = parcel.readInt();
        // The sender's type is only checked at this cast; a parcel holding another type throws
        // ClassCastException.
        this.sender = (IntentSender) senderParcel;
        this.intent = intent;
        this.requestCode = i;
        this.flags = i2;
    }

    @Override
    public final int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // Keep this order in step with the Parcel constructor.
        parcel.writeParcelable(this.sender, i);
        parcel.writeParcelable(this.intent, i);
        // requestCode and flags are read back as the first and second int, in that order.
        parcel.writeInt(this.requestCode);
        parcel.writeInt(this.flags);
    }
}
