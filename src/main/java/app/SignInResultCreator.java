/*
 * Rebuilds a SignInResult from a Parcel by walking field headers up to the end position taken from
 * the leading header. Fields 1 and 3 are ints, 2 an Account and 4 a GoogleSignInAccount; other
 * field IDs are skipped, and fields not present keep their defaults of 0 or null.
 */
package app;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class SignInResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int q = AppUtils.validateHeader(parcel);
        int i = 0;
        Account account = null;
        int i2 = 0;
        GoogleSignInAccount googleSignInAccount = null;
        while (parcel.dataPosition() < q) {
            int k = AppUtils.readHeader(parcel);
            int i3 = AppUtils.getFieldId(k);
            if (i3 == 1) {
                i = AppUtils.readInt(parcel, k);
            } else if (i3 == 2) {
                account = (Account) AppUtils.createParcelable(parcel, k, Account.CREATOR);
            } else if (i3 == 3) {
                i2 = AppUtils.readInt(parcel, k);
            } else if (i3 != 4) {
                AppUtils.skipUnknownField(parcel, k);
            } else {
                googleSignInAccount = (GoogleSignInAccount) AppUtils.createParcelable(parcel, k, GoogleSignInAccount.CREATOR);
            }
        }
        // Hands the end position to ensureAtEnd once all fields are read and before the object is
        // built.
        AppUtils.ensureAtEnd(parcel, q);
        return new SignInResult(i, account, i2, googleSignInAccount);
    }

    @Override
    public final Object[] newArray(int i) {
        return new SignInResult[i];
    }
}
