/*
 * Plain list adapter that shows title and number pairs, one row each, from a list held by
 * reference. A null list is replaced by an empty one, so the count is zero instead of failing.
 * Rows are inflated once and reused through a holder stored in the view's tag.
 */
package cn.velvirio.sc_uni_app.view.contact.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 联系人电话号码适配器
 */
public class ContactNumberAdapter extends BaseAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    protected List<NumberItem> items;

    public ContactNumberAdapter(Context context, List<NumberItem> items) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.items = items;
        if (this.items == null) {
            this.items = new ArrayList<NumberItem>(0);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public NumberItem getItem(int position) {
        // No range check; callers are expected to pass positions below getCount.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            // A fresh row is inflated and gets its holder as the tag; a recycled row reuses that
            // holder, so only the two texts are set on each bind.
            convertView = inflater.inflate(R.layout.item_contact_info_number, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }
        else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        NumberItem item = getItem(position);
        viewHolder.titleTextView.setText(item.title);
        viewHolder.numberTextView.setText(item.number);
        return convertView;
    }

    /**
     * Mutable pair whose public fields getView reads directly, so changing them shows on the next
     * refresh.
     */
    public static class NumberItem {
        public String title;
        public String number;

        public NumberItem(String title, String number) {
            this.title = title;
            this.number = number;
        }
    }

    class ViewHolder {
        /**
         * Keeps the row the holder was built from alongside its two text views.
         */
        View convertView;
        TextView titleTextView;
        TextView numberTextView;

        public ViewHolder(final View convertView) {
            this.convertView = convertView;

            titleTextView = (TextView) convertView.findViewById(R.id.tv_tel_title);
            numberTextView = (TextView) convertView.findViewById(R.id.tv_tel_number);

        }
    }
}
