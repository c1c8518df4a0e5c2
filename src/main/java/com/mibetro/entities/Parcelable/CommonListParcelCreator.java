/*
 * Creator for CommonListParcel: it rebuilds one by passing the Parcel to CommonListParcel's
 * constructor, and makes arrays of the asked size.
 */
package com.mibetro.entities.Parcelable;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reads a CommonListParcel back from a Parcel.
 */
public class CommonListParcelCreator implements Parcelable.Creator<CommonListParcel> {
	public CommonListParcel createFromParcel(Parcel in) {
		return new CommonListParcel(in);
	}

	public CommonListParcel[] newArray(int size) {
		return new CommonListParcel[size];
	}
}
