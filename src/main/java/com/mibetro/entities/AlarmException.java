package com.mibetro.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 告警: an entity that a CommonListParcel carries.
 */
public class AlarmException extends BaseEntity implements Parcelable {
	public static final Parcelable.Creator<AlarmException> CREATOR = new Parcelable.Creator<AlarmException>() {
		public AlarmException createFromParcel(Parcel in) {
			return new AlarmException(in);
		}

		public AlarmException[] newArray(int size) {
			return new AlarmException[size];
		}
	};

	AlarmException(Parcel in) {
		super(in);
	}
}
