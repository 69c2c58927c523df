/*
 * Carries an account together with a binder for reaching it, a version number and two boolean
 * flags across process boundaries. writeToParcel lays the fields out as numbered entries inside
 * one outer header, and CREATOR rebuilds instances from a parcel. equals compares the accounts
 * first and then the binders. Each binder is turned into an accessor object before the comparison,
 * so two responses holding different binder objects can still be equal if their accessors compare
 * equal.
 */
package app;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

public final class AccountResponse extends SafeParcelable {
    /**
     * Rebuilds instances from a parcel, so it has to agree with the field numbers that
     * writeToParcel writes.
     */
    public static final Parcelable.Creator<AccountResponse> CREATOR = new AccountResponseCreator();
    public final Account account;
    public final IBinder accountBinder;

    public final int version;
    public final boolean primaryFlag;
    public final boolean secondaryFlag;

    public AccountResponse(int version, IBinder accountBinder, Account account, boolean primaryFlag, boolean secondaryFlag) {
        this.version = version;
        this.accountBinder = accountBinder;
        this.account = account;
        this.primaryFlag = primaryFlag;
        this.secondaryFlag = secondaryFlag;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AccountResponse)) {
            return false;
        }
        AccountResponse accountResponse = (AccountResponse) obj;
        // The account is checked first, so differing accounts return false without touching either
        // binder.
        if (!this.account.equals(accountResponse.account)) {
            return false;
        }
        IAccountAccessor iAccountAccessor = null;
        IAccountAccessor accountAccessorProxy;
        IBinder ownBinder = this.accountBinder;
        // A null binder maps to a null accessor. A binder living in this process yields its local
        // interface directly, and any other binder is wrapped in a new AccountAccessorProxy.
        if (ownBinder == null) {
            accountAccessorProxy = null;
        } else {
            IInterface localInterface = ownBinder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
            if (localInterface instanceof IAccountAccessor) {
                accountAccessorProxy = (IAccountAccessor) localInterface;
            } else {
                accountAccessorProxy = new AccountAccessorProxy(ownBinder);
            }
        }
        IBinder iBinder = accountResponse.accountBinder;
        if (iBinder != null) {
            IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.IAccountAccessor");
            iAccountAccessor = localInterface instanceof IAccountAccessor ? (IAccountAccessor) localInterface : new AccountAccessorProxy(iBinder);
        }
        // Equal when both accessors are null or are the same object. Otherwise the answer comes
        // from this side's accessor equals, and a null accessor on this side against a non-null
        // one on the other gives false.
        if (accountAccessorProxy == iAccountAccessor || (accountAccessorProxy != null && accountAccessorProxy.equals(iAccountAccessor))) {
            return true;
        }
        return false;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // Opens the outer header, which is closed at the end so its length covers fields 1 to 5.
        // Each int field is written as a header with its id and size 4, followed by the value.
        int header = ColorUtils.beginHeader(parcel, 20293);
        ColorUtils.writeHeader(parcel, 1, 4);
        parcel.writeInt(this.version);
        IBinder iBinder = this.accountBinder;
        // Field 2 is left out entirely when there is no binder, rather than written as null.
        if (iBinder != null) {
            int binderHeader = ColorUtils.beginHeader(parcel, 2);
            parcel.writeStrongBinder(iBinder);
            ColorUtils.endHeader(parcel, binderHeader);
        }
        ColorUtils.writeParcelable(parcel, 3, this.account, i);
        ColorUtils.writeHeader(parcel, 4, 4);
        // Booleans travel as ints, 1 for true and 0 for false.
        parcel.writeInt(this.primaryFlag ? 1 : 0);
        ColorUtils.writeHeader(parcel, 5, 4);
        parcel.writeInt(this.secondaryFlag ? 1 : 0);
        ColorUtils.endHeader(parcel, header);
    }
}
