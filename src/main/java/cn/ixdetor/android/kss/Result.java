/*
 * Carries an action's outcome across processes. writeToParcel writes the Bundle and then the error
 * as a Serializable, and CREATOR reads them back in that same order into a fresh Result.
 */
package cn.ixdetor.android.kss;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a transfer-service action hands back to its ICallback: values in a Bundle, and the error
 * when the action failed.
 */
public class Result implements Parcelable {
    private final Bundle mBundle;
    private Throwable mError;

    public Result() {
        mBundle = new Bundle();
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public Throwable getError() {
        return mError;
    }

    public void setError(Throwable error) {
        mError = error;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeBundle(mBundle);
        dest.writeSerializable(mError);
    }

    public static final Creator<Result> CREATOR = new Creator<Result>() {
        @Override
        public Result createFromParcel(Parcel source) {
            Result result = new Result();
            // The bundle is read with this class's loader so that Parcelable values inside it can
            // be rebuilt. putAll copies them into the final bundle the constructor made.
            result.mBundle.putAll(source.readBundle(Result.class.getClassLoader()));
            result.mError = (Throwable) source.readSerializable();
            return result;
        }

        @Override
        public Result[] newArray(int size) {
            return new Result[size];
        }
    };
}
