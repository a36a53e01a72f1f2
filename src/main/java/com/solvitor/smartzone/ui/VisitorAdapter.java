/*
 * Shows a list of Visitor records as RecyclerView rows with avatar, name, visit date and time, and
 * an optional unhandled tag. setVisitors replaces the backing list, and binding reads it through
 * getVisitor, which returns null for any position out of range. Each row's content view carries
 * its position as a tag, which onClick reads to report the tapped Visitor to the
 * OnItemClickListener.
 */
package com.solvitor.smartzone.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvitor.smartzone.R;
import com.solvitor.smartzone.data.Visitor;
import com.solvitor.smartzone.image.ImageLoaderWrapper;
import com.solvitor.smartzone.image.ImageListeners;
import com.solvitor.smartzone.util.DateUtil;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

/**
 * Raw adapter type, so onBindViewHolder casts to VisitorViewHolder; this holds because
 * createHolder is the only source of holders.
 */
public class VisitorAdapter extends RecyclerView.Adapter implements View.OnClickListener {
	private LayoutInflater inflater;

	private List<Visitor> visitors;
	public interface OnItemClickListener {
		public void onItemClick(int position, Visitor v);
	}
	private OnItemClickListener itemClickListener = null;

	/**
	 * When false, the unhandled tag is always hidden, whatever the visitor's result.
	 */
	private boolean showUnhandledTag;
	private ImageLoadingListener imageLoadingListener;

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindVisitor((VisitorViewHolder) holder, position);
	}

	class VisitorViewHolder extends RecyclerView.ViewHolder {
		View contentView;
		CircleImageView avatarView;
		TextView nameView;
		TextView dateView;
		View unhandledView;

		public VisitorViewHolder(View itemView) {
			super(itemView);

			this.contentView = itemView.findViewById(R.id.item_content);
			this.avatarView = (CircleImageView) itemView.findViewById(R.id.avatar);
			this.nameView = (TextView) itemView.findViewById(R.id.tv_name);
			this.dateView = (TextView) itemView.findViewById(R.id.tv_date);
			this.unhandledView = itemView.findViewById(R.id.tv_unhandle);
		}
	}

	/**
	 * The list starts as null, so the adapter shows no rows until setVisitors is called.
	 */
	public VisitorAdapter(Context context, boolean showUnhandledTag, OnItemClickListener listener) {
		this.inflater = LayoutInflater.from(context);
		this.visitors = null;
		this.showUnhandledTag = showUnhandledTag;
		this.itemClickListener = listener;
		this.imageLoadingListener = new ImageListeners.TagImageListener();
	}

	@Override
	public int getItemCount() {
		return visitors != null ? visitors.size() : 0;
	}

	public void setVisitors(List<Visitor> visitors) {
		// Compared by instance: passing the same list again, after refilling it in place, does not
		// refresh; another tab's list always does, even when both have the same content.
		if (this.visitors != visitors) {
			this.visitors = visitors;
			notifyDataSetChanged();
		}
	}

	/**
	 * Out-of-range positions bind nothing, leaving the holder's previous contents in place.
	 */
	public void bindVisitor(VisitorViewHolder holder, int pos) {
		Visitor visitor = getVisitor(pos);
		if (visitor != null) {
			// The position stored here is the one at bind time, and onClick reads it back.
			holder.contentView.setTag(pos);
			holder.contentView.setOnClickListener(this);

			// The tag is compared with the image URL to skip reloading an avatar the view already
			// shows; the cast requires the tag to be a String or null.
			Object currentImg = holder.avatarView.getTag();
			if (!TextUtils.equals((String)currentImg, visitor.img)) {
				ImageLoaderWrapper.displayImage(visitor.img, holder.avatarView, imageLoadingListener, null);
			}

			holder.nameView.setText(visitor.name);
			// Date and time are formatted separately and joined with a single space.
			holder.dateView.setText(DateUtil.formatDate(visitor.visitdate) + " " + DateUtil.formatTime(visitor.visittime));

			if (showUnhandledTag) {
				// Only a result of exactly -1 shows the tag; every other value hides it.
				if (-1 == visitor.result) {
					holder.unhandledView.setVisibility(View.VISIBLE);
				} else {
					holder.unhandledView.setVisibility(View.GONE);
				}
			} else {
				holder.unhandledView.setVisibility(View.GONE);
			}
		}
	}

	public VisitorViewHolder createHolder(ViewGroup parent, int viewType) {
		View v = inflater.inflate(R.layout.list_item_visitor, parent, false);
		return new VisitorViewHolder(v);
	}

	public Visitor getVisitor(int pos) {
		return (visitors != null && pos >= 0 && pos < visitors.size()) ? visitors.get(pos) : null;
	}

	@Override
	public void onClick(View v) {
		// Unboxing requires the tag set in bindVisitor; a click on a view without one would throw.
		int pos = (Integer) v.getTag();
		Visitor visitor = getVisitor(pos);
		if (visitor != null && itemClickListener != null) {
			itemClickListener.onItemClick(pos, visitor);
		}
	}
}
