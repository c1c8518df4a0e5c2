package com.mibetro.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 告警: an entity that a CommonListParcel carries.
 */
public class AlarmException extends BaseEntity implements Parcelable {
	public static final Parcelable.Creator<AlarmException> CREATOR = creator(AlarmException::new, AlarmException[]::new);

	AlarmException(Parcel in) {
		super(in);
	}
}
