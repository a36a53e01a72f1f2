/*
 * A Gson model for one publish category. The transient mIsSelected flag holds UI state only. The
 * static helpers map a numeric type code to a string resource and then to its text.
 */
package com.solvitor.smartzone.data;

import android.content.res.Resources;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

public class PublishType implements Marker {
	public String type;

	@Expose(deserialize = false, serialize = false)
	public transient boolean mIsSelected = false;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}

	public static int getTypeStringId(int type) {
		// Only codes 1 to 3 have labels; any other code leaves the id at 0.
		int stringId = 0;
		switch (type) {
			case 1:
				stringId = R.string.publish_type_find_item;
				break;
			case 2:
				stringId = R.string.publish_type_find_pet;
				break;
			case 3:
				stringId = R.string.publish_type_get_lost;
				break;
			default:
				break;
		}

		return stringId;
	}

	public static String getTypeString(int type) {
		Resources res = ZoneApp.getInstance().getResources();
		int stringId = getTypeStringId(type);
		// An id of 0 means no resource, so unknown codes give an empty string instead of a
		// resource lookup.
		return stringId == 0 ? "" : res.getString(stringId);
	}
}
