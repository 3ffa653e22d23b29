/*
 * Feeds a grid of meeting participants. Position 0 is an add tile, position 1 is the host passed
 * to the constructor, and later positions map to the list given to setItems. Each cell is a
 * CircleGridItem that is first reset to defaults and then styled by member state, with either a
 * two-character short name or a state label inside the circle.
 */
package cn.velvirio.sc_uni_app.view.meeting.list;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.vo.meeting.MeetingMember;
import cn.velvirio.sc_uni_app.widget.CircleGridItem;
import cn.jaldevel.sc_sip.meeting.SipMeetingMessageState;

import java.util.ArrayList;
import java.util.List;

public class MeetingMemberAdapter extends BaseAdapter {

    /**
     * setItems copies into this list, so later changes to the caller's list do not show here.
     */
    private List<MeetingMember> items = new ArrayList<>();

    private Context context;
    private String userTel;
    private MeetingMember host;

    public MeetingMemberAdapter(Context c, String userTel, MeetingMember host) {
        context = c;
        this.userTel = userTel;
        this.host = host;
    }

    /**
     * A null argument is ignored and keeps the current members, while an empty list clears them.
     */
    public void setItems(List<MeetingMember> data) {
        if (data == null) {
            return;
        }
        items.clear();
        items.addAll(data);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Adds two cells for the add tile and the host; for example, three members give five
        // cells.
        return items.size() + 2;
    }

    @Override
    public MeetingMember getItem(int position) {
        // Position 0, the add tile, has no member and returns null. Position 4 of five cells maps
        // to items.get(2).
        if (position <= 0 || position >= getCount()) {
            return null;
        }
        if (position == 1) {
            return host;
        }
        return items.get(position - 2);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new CircleGridItem(context);
        }
        CircleGridItem gridItem = (CircleGridItem) convertView;
        setupView(position, gridItem);
        return convertView;
    }

    private void setupView(int position, CircleGridItem gridItem) {
        // Every property is reset on each call so a recycled cell keeps nothing from the position
        // it showed before.
        gridItem.setCircleBackgroundResource(R.drawable.bg_meeting_circle);
        gridItem.setCircleImageResource(0);
        gridItem.setNameColor(context.getResources().getColor(R.color.meeting_grid_item_short_name));
        gridItem.setShortNameColor(context.getResources().getColor(R.color.meeting_grid_item_short_name));
        gridItem.getNameTextView().setCompoundDrawables(null, null, null, null);
        gridItem.setColor(0xffffff);
        String name = "";
        String shortName = "";
        if (position == 0) {
            gridItem.setCircleBackgroundResource(0);
            gridItem.setCircleImageResource(R.drawable.icon_meeting_add_light);
        } else if (position == 1) {
            Drawable host = context.getResources().getDrawable(R.drawable.icon_meeting_list_host);
            host.setBounds(0, 0, host.getMinimumWidth(), host.getMinimumHeight());
            gridItem.getNameTextView().setCompoundDrawables(host, null, null, null);
            name = this.host.getName();
            // When the host's tel equals the user's tel, the cell shows the literal "我"; otherwise
            // it shows the last two characters of the name.
            shortName = this.host.getTel().equals(userTel) ? "我" : getShortName(name);
        } else {
            MeetingMember item = getItem(position);
            name = item.getName();

            // Checked in order: waiting or ringing comes before left, and left comes before call
            // failure. Each of these shows a state label on a dark circle instead of the short
            // name.
            if (item.getState() == SipMeetingMessageState.Waiting || item.isCallstRing()) {
                shortName = context.getString(R.string.meeting_state_waiting);
                gridItem.setNameColor(context.getResources().getColor(R.color.meeting_grid_item_short_name_light));
                gridItem.setCircleBackgroundResource(R.drawable.bg_meeting_circle_dark);
            } else if (item.isLeave()) {
                shortName = context.getString(R.string.meeting_state_leave);
                gridItem.setNameColor(context.getResources().getColor(R.color.meeting_grid_item_short_name_light));
                gridItem.setCircleBackgroundResource(R.drawable.bg_meeting_circle_dark);
            } else if (item.isCallstFail()) {
                shortName = context.getString(R.string.meeting_state_call_fail);
                gridItem.setNameColor(context.getResources().getColor(R.color.meeting_grid_item_short_name_light));
                gridItem.setCircleBackgroundResource(R.drawable.bg_meeting_circle_dark);
            } else {
                shortName = getShortName(name);
            }
            // Applied after the state label, and clears it. When both flags hold, the audience
            // image is set last and is the one shown.
            if (item.isAlong()) {
                gridItem.setCircleImageResource(R.drawable.icon_meeting_grid_along);
                shortName = "";
            }
            if (item.isAudience()) {
                gridItem.setCircleImageResource(R.drawable.icon_meeting_audience_on);
                shortName = "";
            }
        }

        gridItem.setName(name);
        gridItem.setShortName(shortName);
    }

    /**
     * Keeps the last two characters, so "abcd" becomes "cd"; a name of two characters or fewer
     * stays whole.
     */
    private String getShortName(String name) {
        String shortName;
        if (name.length() > 2) {
            shortName = name.substring(name.length() - 2);
        } else {
            shortName = name;
        }
        return shortName;
    }
}
