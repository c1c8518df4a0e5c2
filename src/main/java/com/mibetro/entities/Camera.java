package com.mibetro.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 摄像机: an entity that a CommonListParcel carries.
 */
public class Camera extends BaseEntity implements Parcelable {
	public static final Parcelable.Creator<Camera> CREATOR = creator(Camera::new, Camera[]::new);

	Camera(Parcel in) {
		super(in);
	}
}
