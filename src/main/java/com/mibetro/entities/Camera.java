package com.mibetro.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 摄像机: an entity that a CommonListParcel carries.
 */
public class Camera extends BaseEntity implements Parcelable {
	public static final Parcelable.Creator<Camera> CREATOR = new Parcelable.Creator<Camera>() {
		public Camera createFromParcel(Parcel in) {
			return new Camera(in);
		}

		public Camera[] newArray(int size) {
			return new Camera[size];
		}
	};

	Camera(Parcel in) {
		super(in);
	}
}
