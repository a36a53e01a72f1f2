/*
 * A Gson model for one repair request in a list. Its helpers map the type label to small and large
 * icons and the numeric status to a string resource and a colour. isEnd and getStatusString share
 * the same status codes.
 */
package com.solvitor.smartzone.data;

import android.content.res.Resources;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.ZoneApp;
import com.solvitor.smartzone.util.Marker;
import com.google.gson.Gson;

public class RepairInfo implements Marker {
	public String type;
	public String opdate;
	public String optime;
	public String remark;
	public String title;
	public String repairid;
	public String place;
	public int status;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}

	public boolean isEnd(){
		// Codes 2, 5, 8 and 14 each have their own label in getStatusString; isEnd returns false
		// for every other code.
		return 2 == status || 8 == status || 14 == status || 5 == status;
	}

	public static int getTypeIcon(String type){
		// Only three fixed type labels have icons; any other label returns 0, which callers must
		// treat as no icon. Calling equals on the literal means a null type also just returns 0.
		int resId = 0;
		if("水电".equals(type)){
			resId = R.drawable.ic_repair_water;
		}else if("外墙".equals(type)){
			resId = R.drawable.ic_repair_wall;
		}else if("天花".equals(type)){
			resId = R.drawable.ic_repair_floor;
		}
		return resId;
	}

	/**
	 * Uses the same three labels as getTypeIcon, mapped to the large drawables, so both methods
	 * must change together when a type is added.
	 */
	public static int getTypeLargeIcon(String type){
		int resId = 0;
		if("水电".equals(type)){
			resId = R.drawable.ic_repair_water_l;
		}else if("外墙".equals(type)){
			resId = R.drawable.ic_repair_wall_l;
		}else if("天花".equals(type)){
			resId = R.drawable.ic_repair_floor_l;
		}
		return resId;
	}

	public static int getStatusString(int status) {
		// Every path through the switch overwrites this starting value except codes 6 and 7, so
		// only those two return repair_status_wait_own_confirm. Unknown codes return 0.
		int id = R.string.repair_status_wait_own_confirm;
		switch (status) {
			//提交
			case 1:
				id = R.string.repair_status_own_request;
				break;
			//业主放弃
			case 2:
				id = R.string.repair_status_own_cancel;
				break;
			//待审核
			case 3:
				id = R.string.repair_status_wait_manager_check;
				break;
			//审核通过
			case 4:
				id = R.string.repair_status_manager_pass;
				break;
			//审核拒绝
			case 5:
				id = R.string.repair_status_manager_reject;
				break;
			case 6:
			case 7:
				break;
			//业主取消
			case 8:
				id = R.string.repair_status_own_abort;
				break;
			//待支付
			case 9:
				id = R.string.repair_status_manager_wait_receive_pay;
				break;
			//物业已收费
			case 10:
				id = R.string.repair_status_manager_receive_pay;
				break;
			//业主待支付
			case 11:
				id = R.string.repair_status_wait_pay;
				break;
			//已支付
			case 12:
				id = R.string.repair_status_payed;
				break;
			//待评价
			case 13:
				id = R.string.repair_status_wait_rate;
				break;
			//已完成
			case 14:
				id = R.string.repair_status_rated;
				break;
			default:
				id = 0;
				break;

		}
		return id;
	}

	public static int getStatusColor(int status) {
		// Only status 11 gets the pay colour. The resource id is resolved to a colour value
		// through the application resources, using getColor without a theme.
		int color = R.color.bk_gray_normal;
		if (11 == status) {
			color = R.color.pay_bk_color;
		}

		Resources res = ZoneApp.getInstance().getResources();
		return res.getColor(color);
	}

}
