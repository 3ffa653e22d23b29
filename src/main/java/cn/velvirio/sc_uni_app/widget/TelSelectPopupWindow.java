/*
 * Shows a full-screen popup that lists the non-empty phone numbers of an OrgMember and reports the
 * one the user taps. The constructor inflates the layout, wires the cancel view and the list click
 * handler, and installs an empty adapter. showPopupWindow then fills that adapter from the member
 * and shows the window at the bottom of the parent. Tapping a row passes its label and number to
 * the registered listener, if there is one, and then dismisses the popup. The adapter copies the
 * items into its own list, so later changes to the list passed in are not shown.
 */
package cn.velvirio.sc_uni_app.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;

import java.util.ArrayList;
import java.util.List;

import velvirio.cn.contact.model.OrgMember;

public class TelSelectPopupWindow extends PopupWindow
{
    /**
     * Set through setOnTelSelectedListener and may be null; if it is, a row tap only dismisses the
     * popup.
     */
    private OnTelSelectedListener onTelSelectedListener;

    private TelSelectListAdapter listAdapter;

    public TelSelectPopupWindow(Context context)
    {
        // The window fills the parent in both directions, so the translucent background set below
        // dims everything behind the list.
        super(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        initView(context);
    }

    /**
     * 初始化
     */
    private void initView(Context context)
    {
        setContentView(LayoutInflater.from(context).inflate(R.layout.widget_item_select_popup, null));

        setAnimationStyle(R.style.PopupWindowAnimationFade);
        // ARGB 0xB0000000 is black with alpha 0xB0, that is 176 of 255, or about 69% opaque.
        setBackgroundDrawable(new ColorDrawable(0xB0000000));
        // Being focusable lets the popup take key events, so the back key dismisses it.
        setFocusable(true);
        setOutsideTouchable(true);

        View cancel = getContentView().findViewById(R.id.cancel);
        // The cancel view is optional in the layout, and a missing one is skipped. The list view
        // R.id.lv is used without a check, so the layout must contain it.
        if (cancel != null)
        {
            cancel.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    dismiss();
                }
            });
        }

        ListView lv = (ListView) getContentView().findViewById(R.id.lv);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id)
            {
                // listAdapter is assigned after this listener is created, but clicks can only
                // arrive once the adapter is attached. getItem returns null for an out-of-range
                // position.
                NumberItem numberItem = listAdapter.getItem(position);
                if (numberItem != null && onTelSelectedListener != null)
                {
                    onTelSelectedListener.onTelSelect(numberItem.title, numberItem.number);
                }

                // The popup dismisses whether or not a listener was notified.
                dismiss();
            }
        });

        // Starts empty, because null makes setItems only clear the list and notify.
        listAdapter = new TelSelectListAdapter(context, null);
        lv.setAdapter(listAdapter);
    }

    /**
     * item must not be null, since its getters are called directly. Rows follow a fixed order:
     * default, extension, three others, then mobile. TextUtils.isEmpty skips both null and "", so
     * a member with only memTel and memMobile gets two rows.
     */
    public void showPopupWindow(View parent, OrgMember item)
    {
        List<NumberItem> numberItems = new ArrayList<>();

        if (!TextUtils.isEmpty(item.getMemTel()))
        {
            numberItems.add(new NumberItem("默认号码", item.getMemTel()));
        }
        if (!TextUtils.isEmpty(item.getMemTel2()))
        {
            numberItems.add(new NumberItem("分机号码", item.getMemTel2()));
        }
        if (!TextUtils.isEmpty(item.getMemTel3()))
        {
            numberItems.add(new NumberItem("其他号码1", item.getMemTel3()));
        }
        if (!TextUtils.isEmpty(item.getMemTel4()))
        {
            numberItems.add(new NumberItem("其他号码2", item.getMemTel4()));
        }
        if (!TextUtils.isEmpty(item.getMemTel5()))
        {
            numberItems.add(new NumberItem("其他号码3", item.getMemTel5()));
        }
        if (!TextUtils.isEmpty(item.getMemMobile()))
        {
            numberItems.add(new NumberItem("手机号码", item.getMemMobile()));
        }

        // setItems clears first, so this replaces whatever a previous call showed.
        listAdapter.setItems(numberItems);

        // Uses bottom gravity with zero offsets. parent only identifies the window to attach to.
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    public void setOnTelSelectedListener(
            OnTelSelectedListener onTelSelectedListener)
    {
        this.onTelSelectedListener = onTelSelectedListener;
    }

    public interface OnTelSelectedListener
    {
        void onTelSelect(String title, String number);
    }

    private class TelSelectListAdapter extends BaseAdapter
    {
        /**
         * The backing list is never replaced, only cleared and refilled, so it is never null.
         */
        private List<NumberItem> items = new ArrayList<>();
        private LayoutInflater inflater;

        public TelSelectListAdapter(Context context, List<NumberItem> items)
        {
            this.inflater = LayoutInflater.from(context);
            setItems(items);
        }

        public void setItems(List<NumberItem> items)
        {
            this.items.clear();
            // Null or empty input leaves the list empty but still notifies, so stale rows
            // disappear.
            if (items == null || items.size() <= 0)
            {
                notifyDataSetChanged();
                return;
            }

            this.items.addAll(items);
            notifyDataSetChanged();
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public NumberItem getItem(int position)
        {
            // Returns null instead of throwing. getView asks only for positions below getCount, so
            // bindHolder always gets an item there.
            if (position < 0 || position >= items.size())
            {
                return null;
            }

            return items.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder = null;

            // A row is inflated only when no recycled view is offered. Its holder is stored in the
            // tag so a recycled row reuses it.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.item_msg_tel_pupop, parent, false);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.bindHolder(getItem(position));
            return convertView;
        }
    }

    /**
     * Caches one row's title and number TextViews, so findViewById runs once per inflated row.
     */
    private class ViewHolder
    {
        TextView tvTitle;
        TextView tvNumber;

        ViewHolder(View convertView)
        {
            this.tvTitle = (TextView) convertView.findViewById(R.id.title);
            this.tvNumber = (TextView) convertView.findViewById(R.id.number);
        }

        void bindHolder(NumberItem item)
        {
            tvTitle.setText(item.title);
            tvNumber.setText(item.number);
        }
    }

    /**
     * Holds the label and the number for one list row.
     */
    private class NumberItem
    {
        public String title;
        public String number;

        NumberItem(String title, String number)
        {
            this.title = title;
            this.number = number;
        }
    }
}
