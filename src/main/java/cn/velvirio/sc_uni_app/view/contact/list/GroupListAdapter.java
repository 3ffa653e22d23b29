/*
 * Shows a list of groups, each row an icon and a name, on top of BaseContactListAdapter, which
 * holds the items and the context; the constructor sorts the items once through the base class's
 * sortItems.
 */
package cn.velvirio.sc_uni_app.view.contact.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.vo.ContactItem_jwj;

import java.util.List;

public class GroupListAdapter extends BaseContactListAdapter {

	public GroupListAdapter(Context c, List<ContactItem_jwj> itemList) {
		super(c, itemList);
		this.sortItems();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ContactItem_jwj item = getItem(position);
		if (item == null)
			return null;

		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.item_contact_base, parent, false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The icon comes from the item's iconResId and is set as a background resource.
		holder.leftImageView.setBackgroundResource(item.iconResId);
		holder.titleTextView.setText(item.getName());
		return convertView;
	}

	final class ViewHolder {

		TextView catalogTextView;
		TextView leftTextView;
		ImageView leftImageView;
		TextView titleTextView;

		public ViewHolder(View v) {
			catalogTextView = (TextView) v.findViewById(R.id.tv_catalog);
			leftTextView = (TextView) v.findViewById(R.id.tv_left);
			leftImageView = (ImageView) v.findViewById(R.id.img_left);
			titleTextView = (TextView) v.findViewById(R.id.tv_title);
			// The shared row layout also has a catalog header and a text badge; group rows hide
			// the header, keep the badge's space with INVISIBLE and show the icon in its place.
			catalogTextView.setVisibility(View.GONE);
			leftTextView.setVisibility(View.INVISIBLE);
			leftImageView.setVisibility(View.VISIBLE);
		}
	}
}
