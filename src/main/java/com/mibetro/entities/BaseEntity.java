package com.mibetro.entities;

import android.os.Parcel;

/**
 * Every field starts as null and only address has a getter, so callers must allow for a null
 * address.
 */
public class BaseEntity {
	protected String address = null;
	protected String name = null;
	protected String code = null;
	protected String description = null;

	public String getAddress() {
		return address;
	}

	protected BaseEntity(Parcel in) {
		address = in.readString();
		name = in.readString();
		code = in.readString();
		description = in.readString();
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(address);
		dest.writeString(name);
		dest.writeString(code);
		dest.writeString(description);
	}

	public int describeContents() {
		return 0;
	}
}
