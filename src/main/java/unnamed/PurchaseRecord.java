/*
 * Mutable holder for one purchase's fields that can be sent as a Parcelable. The fields are
 * written and read in one fixed order: orderId, productId, productTitle, time, state, payload,
 * token, acknowledged. Any new field must be added at the same position in both writeToParcel and
 * the parcel constructor.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.anjlab.android.iab.v3.PurchaseState;

import java.util.Date;

public class PurchaseRecord implements Parcelable {

    public String orderId;
    public String productId;
    public Date purchaseTime;
    public PurchaseState purchaseState;
    public String developerPayload;
    public String purchaseToken;
    public String productTitle;
    public boolean acknowledged;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.orderId);
        parcel.writeString(this.productId);
        parcel.writeString(this.productTitle);
        // -1 stands for a null time, so a stored time of exactly -1 ms also reads back as null.
        parcel.writeLong(this.purchaseTime == null ? -1 : this.purchaseTime.getTime());
        // The state is stored by its position in the enum, for example index 2 is read back as
        // values()[2]. The enum order must match on both ends, and -1 stands for null.
        parcel.writeInt(this.purchaseState == null ? -1 : this.purchaseState.ordinal());
        parcel.writeString(this.developerPayload);
        parcel.writeString(this.purchaseToken);
        // The boolean is stored as a byte, 1 for true and 0 for false. Any non-zero byte reads
        // back as true.
        parcel.writeByte(this.acknowledged ? (byte)1 : (byte)0);
    }

    public static final Creator<PurchaseRecord> CREATOR = new Creator<PurchaseRecord>() {
        @Override
        public PurchaseRecord createFromParcel(Parcel parcel) {
            return new PurchaseRecord(parcel);
        }

        @Override
        public PurchaseRecord[] newArray(int size) {
            return new PurchaseRecord[size];
        }
    };

    /**
     * Leaves every field at its default (null or false) for callers to fill in.
     */
    public PurchaseRecord() {
    }

    @SuppressWarnings("WeakerAccess")
    protected PurchaseRecord(Parcel parcel) {
        this.orderId = parcel.readString();
        this.productId = parcel.readString();
        this.productTitle = parcel.readString();
        long tmpDate = parcel.readLong();
        this.purchaseTime = tmpDate == -1 ? null : new Date(tmpDate);
        int tmpPurchaseState = parcel.readInt();
        this.purchaseState = tmpPurchaseState == -1 ? null : PurchaseState.values()[tmpPurchaseState];
        this.developerPayload = parcel.readString();
        this.purchaseToken = parcel.readString();
        this.acknowledged = parcel.readByte() != 0;
    }
}
