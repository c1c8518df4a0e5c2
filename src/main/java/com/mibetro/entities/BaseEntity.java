/*
 * Holds four strings shared by entity kinds and carries them through an Android Parcel.
 * writeToParcel writes address, name, code and description in that order, and the Parcel
 * constructor reads them back in the same order, so the two must change together. creator builds a
 * Parcelable.Creator from a reader function, typically a subclass's Parcel constructor, and an
 * array factory.
 */
package com.mibetro.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.function.Function;
import java.util.function.IntFunction;

public class BaseEntity {
	protected String address = null;
	protected String name = null;
	protected String code = null;
	protected String description = null;

	public String getAddress() {
		return address;
	}

	/**
	 * Reads must stay in the exact order writeToParcel writes, because a Parcel holds values by
	 * position, not by name.
	 */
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

	/**
	 * The CREATOR of an entity kind, reading it back with its Parcel constructor.
	 */
	static <T> Parcelable.Creator<T> creator(final Function<Parcel, T> reader, final IntFunction<T[]> arrays) {
		return new Parcelable.Creator<T>() {
			public T createFromParcel(Parcel in) {
				return reader.apply(in);
			}

			public T[] newArray(int size) {
				return arrays.apply(size);
			}
		};
	}
}
