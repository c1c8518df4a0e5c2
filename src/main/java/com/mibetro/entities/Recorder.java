package com.mibetro.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 录像机: an entity that a CommonListParcel carries.
 */
public class Recorder extends BaseEntity implements Parcelable {
	public static final Parcelable.Creator<Recorder> CREATOR = creator(Recorder::new, Recorder[]::new);

	Recorder(Parcel in) {
		super(in);
	}
}
