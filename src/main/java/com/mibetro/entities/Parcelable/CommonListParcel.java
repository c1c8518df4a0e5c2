/*
 * Carries one list of cameras, alarm exceptions or recorders through a Parcel. The list is written
 * after an int type code, and on reading that code picks the element creator used to rebuild the
 * items.
 */
package com.mibetro.entities.Parcelable;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.mibetro.entities.AlarmException;
import com.mibetro.entities.Camera;
import com.mibetro.entities.Recorder;

import java.util.LinkedList;
import java.util.List;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class CommonListParcel implements Parcelable {


	public static final Parcelable.Creator CREATOR = new CommonListParcelCreator();
	
	private int listType;
	private List items;

	
	
	public CommonListParcel(Parcel in )
	{
		Log.d("MAIN","listparcel in");
		// The code must come first, because it decides how the rest of the Parcel is read; codes
		// 1, 3 and 7 map to Camera, AlarmException and Recorder.
		listType = in.readInt();
		// the list type code selects which element creator reads the items
		if ( listType == 1 )
		{
			items = new LinkedList();
			in.readTypedList( items , Camera.CREATOR);
		}else
			if ( listType == 3 )
			{
				items = new LinkedList();
				in.readTypedList( items , AlarmException.CREATOR);
			}
				else
				if ( listType == 7 )
				{
					items = new LinkedList();
					in.readTypedList( items , Recorder.CREATOR);
				}
	}
	
	
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		Log.d("MAIN","writeToParcel in");
		dest.writeInt(listType);
		// The type code is written before the list, in the same order the Parcel constructor reads
		// it.
		dest.writeTypedList(items);
	}
	
	
	// Returns the raw list typed as Object, so callers must cast it to a list of the kind matching
	// listType.
	public Object getItems() {
		return items;
	}

}
