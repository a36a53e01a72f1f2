/*
 * A Gson model for a repair category name. Its UI selection flag is transient, which keeps it out
 * of JSON, so toString shows only type.
 */
package com.solvitor.smartzone.data;

import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

public class RepairType implements Marker {
	public String type;

	@Expose(deserialize = false, serialize = false)
	public transient boolean mIsSelected = false;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
