/*
 * Draws each row map from HomeActivity as a list item with avatar, name, relative date, message
 * preview and an unread-count badge. It keeps the caller's list instance, so changes to that list
 * appear after notifyDataSetChanged, and it uses the list position as the item id.
 */
package com.torvotro.medicineAssistant.activity.community;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torvotro.medicineAssistant.R;

import java.util.List;
import java.util.Map;

/**
 * Shows HomeActivity's row maps; each map needs an Integer "avatar", String "name" and
 * "messageDate", and a CharSequence "messageContent" (emoji as image spans).
 */
public class HomeAdapter extends BaseAdapter{
	
	private Context context;
	private LayoutInflater mInflater;
	private List<Map<String, Object>> coll;

	public HomeAdapter(Context context,List<Map<String, Object>> coll) {
		this.context = context;
		this.coll=coll;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return coll.size();
	}


	@Override
	public Object getItem(int position) {
		return coll.get(position);
	}


	@Override
	public long getItemId(int position) {
		return position;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row view is inflated on every call and convertView is not reused, so the holder
		// lives only for this call.
		convertView = mInflater.inflate(R.layout.listview_item_home, null);
		ViewHolder holder = new ViewHolder();
		holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
		holder.name = (TextView) convertView.findViewById(R.id.name);
		holder.messageDate = (TextView) convertView.findViewById(R.id.messageDate);
		holder.messageContent = (TextView) convertView.findViewById(R.id.messageContent);
		// The badge is attached to the avatar view and drawn as white text on red.
		holder.badge = new BadgeView(context,holder.avatar);
		holder.badge.setBadgeBackgroundColor(0xffff0000);
		holder.badge.setTextColor(0xffffffff);
		
		// The avatar value is cast to Integer and used as a drawable resource id.
		holder.avatar.setImageResource((Integer)coll.get(position).get("avatar"));
		holder.name.setText((String)coll.get(position).get("name"));
		holder.messageDate.setText((String)coll.get(position).get("messageDate"));
		holder.messageContent.setText((CharSequence)coll.get(position).get("messageContent"));
		Integer newMsgCount = (Integer) coll.get(position).get("newMsgCount");
		// A count that is null, 0 or negative hides the badge; a count of 3, for example, shows a
		// badge reading 3.
		if(newMsgCount != null&&newMsgCount>0){
			holder.badge.setText(newMsgCount.toString());
			holder.badge.show();
		}else{
			holder.badge.hide();
		}
		
		return convertView;
	}


	static class ViewHolder {  
		ImageView avatar;
		TextView name;
		TextView messageDate;
		TextView messageContent;
		BadgeView badge;
	}
}
