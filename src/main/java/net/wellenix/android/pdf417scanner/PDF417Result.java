/*
 * Holds the decoded bytes of one barcode so they can travel through an Intent as a Parcelable.
 * Equality and hashing compare the array contents, so two results holding the same bytes are
 * equal.
 */
package net.wellenix.android.pdf417scanner;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.Arrays;

/**
 * Class that represents decoded data
 */
public class PDF417Result implements Parcelable {

    @NonNull
    public final byte[] data;

    //region [Constructors]

    /**
     * Creates PDF417Result object with data array
     *
     * @param data array of bytes with decoded data
     */
    PDF417Result(@NonNull final byte[] data) {

        // The array is stored as given, so later changes by the caller show through this result.
        this.data = data;
    }

    private PDF417Result(@NonNull final Parcel in) {

        // Reads back the single array written by writeToParcel; the two must stay in step.
        this.data = in.createByteArray();
    }
    //endregion

    public static final Creator<PDF417Result> CREATOR = new Creator<PDF417Result>() {
        @Override
        public PDF417Result createFromParcel(final Parcel in) {
            return new PDF417Result(in);
        }

        @Override
        public PDF417Result[] newArray(final int size) {
            return new PDF417Result[size];
        }
    };

    //region [Parcelable Implementation]

    @Override
    public int describeContents() {
        // Only a byte array is written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {

        dest.writeByteArray(data);
    }
    //endregion

    //region [Object Methods]

    @Override
    public boolean equals(final Object o) {

        if (this == o)
            return true;
        if (!(o instanceof PDF417Result))
            return false;

        final PDF417Result that = (PDF417Result) o;

        // Arrays.equals compares element by element, so two distinct arrays with the same bytes
        // match.
        return Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        // Derived from the same contents as equals, so equal results give equal hash codes.
        return Arrays.hashCode(data);
    }
    //endregion
}
