/*
 * Wraps a signed PurchaseInfo and copies four values from its purchaseData into final fields.
 * Equality and hashing use only the order id. The parcel holds only the wrapped PurchaseInfo, and
 * the parcel constructor rebuilds the four copies from it. Both constructors must therefore derive
 * those fields the same way.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.anjlab.android.iab.v3.PurchaseInfo;

import java.util.Date;
import java.util.Locale;

public class PurchaseDetails implements Parcelable {
    @Deprecated
    public final String orderId;
    @Deprecated
    public final Date purchaseTime;
    @Deprecated
    public final String purchaseToken;
    @Deprecated
    public final String productTitle;

    public final PurchaseInfo signedPurchase;

    public PurchaseDetails(PurchaseInfo signedPurchase) {
        this.signedPurchase = signedPurchase;
        // productTitle actually holds the product id, not a display title.
        this.productTitle = this.signedPurchase.purchaseData.productId;
        this.orderId = this.signedPurchase.purchaseData.orderId;
        this.purchaseToken = this.signedPurchase.purchaseData.purchaseToken;
        this.purchaseTime = this.signedPurchase.purchaseData.purchaseTime;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s purchased at %s(%s). Token: %s, Signature: %s",
                this.productTitle, this.purchaseTime, this.orderId, this.purchaseToken,
                this.signedPurchase.signature);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        PurchaseDetails that = (PurchaseDetails) obj;

        // Two instances are equal when both order ids are null or the two ids are equal. Other
        // fields are ignored, so two details with the same order id and different tokens count as
        // equal.
        return !(this.orderId != null ? !this.orderId.equals(that.orderId) : that.orderId != null);
    }

    @Override
    public int hashCode() {
        // Null order ids hash to 0, which matches equals treating two null ids as equal.
        return this.orderId != null ? this.orderId.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The four copied fields are not written; they are rebuilt from this object on read.
        parcel.writeParcelable(this.signedPurchase, flags);
    }

    public static final Creator<PurchaseDetails> CREATOR = new Creator<PurchaseDetails>() {
        @Override
        public PurchaseDetails createFromParcel(Parcel parcel) {
            return new PurchaseDetails(parcel);
        }

        @Override
        public PurchaseDetails[] newArray(int size) {
            return new PurchaseDetails[size];
        }
    };

    @SuppressWarnings("WeakerAccess")
    protected PurchaseDetails(Parcel parcel) {
        // The PurchaseInfo class loader is passed so the nested parcelable can be created.
        this.signedPurchase = parcel.readParcelable(PurchaseInfo.class.getClassLoader());
        this.productTitle = this.signedPurchase.purchaseData.productId;
        this.orderId = this.signedPurchase.purchaseData.orderId;
        this.purchaseToken = this.signedPurchase.purchaseData.purchaseToken;
        this.purchaseTime = this.signedPurchase.purchaseData.purchaseTime;
    }
}
