package com.mibetro.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 录像机: an entity that a CommonListParcel carries.
 */
public class Recorder extends BaseEntity implements Parcelable {
	public static final Parcelable.Creator<Recorder> CREATOR = new Parcelable.Creator<Recorder>() {
		public Recorder createFromParcel(Parcel in) {
			return new Recorder(in);
		}

		public Recorder[] newArray(int size) {
			return new Recorder[size];
		}
	};

	Recorder(Parcel in) {
		super(in);
	}
}
