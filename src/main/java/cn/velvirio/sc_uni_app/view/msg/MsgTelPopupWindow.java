/*
 * Shows a full-screen, dimmed popup listing a member's non-empty phone numbers, each with a fixed
 * label. The constructor inflates the layout and sets the animation, background, focus and
 * outside-touch behaviour. Each showPopupWindow call displays the popup at the bottom, rebuilds
 * the shared items list from the member's fields, and binds a new TelListAdapter that reads that
 * list. A single listener set through setOnClickListener is attached to the cancel view and to
 * every row, so it must be set before showing.
 */
package cn.velvirio.sc_uni_app.view.msg;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;

import java.util.ArrayList;
import java.util.List;

import velvirio.cn.contact.model.OrgMember;

public class MsgTelPopupWindow extends PopupWindow implements View.OnClickListener {

    ListView telList;
    TextView cancelView;


    /**
     * 弹出选项
     */
    protected List<NumberItem> items;

    private View rootView;

    /**
     * This one listener handles both the cancel view and the number rows; while it is null,
     * neither reacts to clicks.
     */
    private View.OnClickListener onClickListener;

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    private Context context;

    public MsgTelPopupWindow(Context context) {
        // The window is made with no content view and sized to fill the parent; initView supplies
        // the content.
        super(null, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.context = context;
        initView(context);
    }

    private void initView(Context context) {
        rootView = LayoutInflater.from(context).inflate(R.layout.activity_msg_tel_popup_window, null);
        this.setContentView(rootView);
        this.setAnimationStyle(R.style.PopupWindowAnimationFade);
        // An ARGB colour: semi-transparent black behind the sheet, dimming the screen below.
        this.setBackgroundDrawable(new ColorDrawable(0xb0000000));
        this.setFocusable(true);
        this.setOutsideTouchable(true);

        cancelView = (TextView) rootView.findViewById(R.id.cancel);
        // The list is created once and reused by every showPopupWindow call and by each adapter.
        items = new ArrayList<>();
    }

    public void showPopupWindow(View parent, OrgMember member) {
        this.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
        // The listener is read at show time, so a listener set later does not reach the cancel
        // view until the next show.
        cancelView.setOnClickListener(onClickListener);
        // The list is cleared first, so repeated shows do not stack up numbers. Fields are added
        // in a fixed order (default, extension, three others, mobile), and null or empty ones are
        // skipped; member must not be null.
        items.clear();
        if (!TextUtils.isEmpty(member.getMemTel()))
            items.add(new NumberItem("默认号码", member.getMemTel()));
        if (!TextUtils.isEmpty(member.getMemTel2()))
            items.add(new NumberItem("分机号码", member.getMemTel2()));
        if (!TextUtils.isEmpty(member.getMemTel3()))
            items.add(new NumberItem("其他号码1", member.getMemTel3()));
        if (!TextUtils.isEmpty(member.getMemTel4()))
            items.add(new NumberItem("其他号码2", member.getMemTel4()));
        if (!TextUtils.isEmpty(member.getMemTel5()))
            items.add(new NumberItem("其他号码3", member.getMemTel5()));
        if (!TextUtils.isEmpty(member.getMemMobile()))
            items.add(new NumberItem("手机号码", member.getMemMobile()));
        telList = (ListView) rootView.findViewById(R.id.tel_list);
        // A new adapter is built on each show, reading the items just filled.
        TelListAdapter adapter = new TelListAdapter(context);
        telList.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {

    }


    public static class NumberItem {
        public String title;
        public String number;

        public NumberItem(String title, String number) {
            this.title = title;
            this.number = number;
        }
    }

    class ViewHolder {
        View convertView;
        TextView titleTextView;
        TextView numberTextView;

        public ViewHolder(View convertView) {
            this.convertView = convertView;
            titleTextView = (TextView) convertView.findViewById(R.id.title);
            numberTextView = (TextView) convertView.findViewById(R.id.number);
        }
    }

    private class TelListAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public TelListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public NumberItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A recycled row reuses the ViewHolder stored in its tag, so findViewById runs only
            // once per inflated row.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_msg_tel_pupop,
                        null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.titleTextView.setText(items.get(position).title);
            holder.numberTextView.setText(items.get(position).number);
            // The listener receives the row view itself; its tag holds the ViewHolder with the
            // title and number views.
            holder.convertView.setOnClickListener(onClickListener);
            return convertView;
        }

    }
}
