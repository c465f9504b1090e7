// Stand-in for the platform's application error parcel (Samsung framework), carried by the
// com.sec.analytics.intent.action.APP_ERROR broadcast: the package and its crash/ANR counts.
package com.sec.analytics.data.collection.serviceif;

import android.os.Parcel;
import android.os.Parcelable;

public class ApplicationErrorInfo implements Parcelable {
    private final String mPackageName;
    private final int mJavaCrash;
    private final int mNativeCrash;
    private final int mAnr;

    public ApplicationErrorInfo(String packageName, int javaCrash, int nativeCrash, int anr) {
        mPackageName = packageName;
        mJavaCrash = javaCrash;
        mNativeCrash = nativeCrash;
        mAnr = anr;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public int getJavaCrash() {
        return mJavaCrash;
    }

    public int getNativeCrash() {
        return mNativeCrash;
    }

    public int getAnr() {
        return mAnr;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mPackageName);
        out.writeInt(mJavaCrash);
        out.writeInt(mNativeCrash);
        out.writeInt(mAnr);
    }

    public static final Parcelable.Creator<ApplicationErrorInfo> CREATOR = new Parcelable.Creator<ApplicationErrorInfo>() {
        public ApplicationErrorInfo createFromParcel(Parcel in) {
            return new ApplicationErrorInfo(in.readString(), in.readInt(), in.readInt(), in.readInt());
        }

        public ApplicationErrorInfo[] newArray(int size) {
            return new ApplicationErrorInfo[size];
        }
    };
}
