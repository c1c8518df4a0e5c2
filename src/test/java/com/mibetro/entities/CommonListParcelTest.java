/*
 * Round-trips CommonListParcel through Parcels: each test writes a type code followed by a typed
 * list of entities, reads it with CommonListParcel.CREATOR and checks the items. Codes 1, 3 and 7
 * give Camera, AlarmException and Recorder lists that survive a second write and read, while code
 * 5 gives null items.
 */
package com.mibetro.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;
import android.os.Parcelable;

import com.mibetro.entities.Parcelable.CommonListParcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings({ "rawtypes", "unchecked" })
public class CommonListParcelTest {

	// Writes four strings, the first read back as the address, then rewinds so the creator reads
	// from the start.
	private static <T extends BaseEntity> T entity(Parcelable.Creator<T> creator, String address) {
		Parcel parcel = Parcel.obtain();
		parcel.writeString(address);
		parcel.writeString("name");
		parcel.writeString("code");
		parcel.writeString(null);
		parcel.setDataPosition(0);
		return creator.createFromParcel(parcel);
	}

	private static CommonListParcel readBack(Parcel parcel) {
		// Writing leaves the position at the end, so it is reset before reading.
		parcel.setDataPosition(0);
		return (CommonListParcel) CommonListParcel.CREATOR.createFromParcel(parcel);
	}

	@Test
	public void readsAndWritesEachListType() {
		Object[][] types = { { 1, Camera.CREATOR, Camera.class }, { 3, AlarmException.CREATOR, AlarmException.class },
				{ 7, Recorder.CREATOR, Recorder.class } };
		for (Object[] type : types) {
			Parcelable.Creator<? extends BaseEntity> creator = (Parcelable.Creator<? extends BaseEntity>) type[1];
			Parcel parcel = Parcel.obtain();
			parcel.writeInt((Integer) type[0]);
			parcel.writeTypedList((List) Arrays.asList(entity(creator, "10.0.0.1"), entity(creator, "10.0.0.2")));
			CommonListParcel list = readBack(parcel);

			Parcel again = Parcel.obtain();
			// Writing the read list again makes the check cover writeToParcel as well as reading.
			list.writeToParcel(again, 0);
			List<BaseEntity> items = (List<BaseEntity>) readBack(again).getItems();
			assertEquals(2, items.size());
			assertEquals(type[2], items.get(1).getClass());
			assertEquals("10.0.0.2", items.get(1).getAddress());
		}
	}

	@Test
	public void anotherTypeGivesNoList() {
		Parcel parcel = Parcel.obtain();
		parcel.writeInt(5);
		parcel.writeTypedList((List) Arrays.asList(entity(Camera.CREATOR, "10.0.0.1")));
		assertNull(readBack(parcel).getItems());
	}
}
