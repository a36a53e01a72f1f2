/*
 * A Gson model of one repair request's detail: title, contact and place fields, up to three
 * picture URLs in Pictures, and progress entries in Schedule. Each class's toString renders its
 * fields as JSON.
 */
package com.solvitor.smartzone.data;

import android.text.TextUtils;

import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;

import java.util.ArrayList;

public class RepairDetail implements Marker {
	public String title;
	public String type;
	public String word;
	public String contactname;
	public String contactphone;
	public String place;
	public Pictures picture;
	public ArrayList<Schedule> schedule;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}

	public static class Schedule implements Marker {
		public String date;
		public String time;
		public int status;
		/**
		 * Field names are the JSON keys Gson binds to, so renaming one, such as repailman, stops
		 * it from being filled.
		 */
		public String repailman;
		public String remark;
		public int cost;

		@Override
		public String toString() {
			return new Gson().toJson(this);
		}
	}

	public static class Pictures implements Marker {
		public String pic1;
		public String pic2;
		public String pic3;

		@Override
		public String toString() {
			return new Gson().toJson(this);
		}

		public boolean hasPicture() {
			// True when any of the three slots holds a non-empty URL; null and empty strings both
			// count as missing.
			return !TextUtils.isEmpty(pic1) || !TextUtils.isEmpty(pic2)
					|| !TextUtils.isEmpty(pic3);
		}
	}
}
