/*
 * Feeds an editable grid of chosen meeting members. Position 0 is the host, positions 1 to the
 * member count are the members, and one add tile follows when showAdd is set. A list of phone
 * numbers kept beside the members also holds the host's number, and it stops the same number from
 * being added twice. A long press on a member turns on delete mode, which puts a delete badge on
 * each member, and DeleteCallback hears the mode changes and the deletions. Tapping a member of
 * the Public type opens a dialog to choose which of its contact numbers to use.
 */
package cn.velvirio.sc_uni_app.view.meeting.list;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Toast;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.meeting.IAddMemberAction;
import cn.velvirio.sc_uni_app.view.meeting.SipMeetingMemberType;
import cn.velvirio.sc_uni_app.vo.meeting.MeetingMember;
import cn.velvirio.sc_uni_app.widget.CircleGridItem;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.OrgMember;

public class MeetingMemberChooseAdapter extends BaseAdapter {


    private ArrayList<MeetingMember> items = new ArrayList<>();
    private Context context;
    private IAddMemberAction action;
    private boolean showDelete = false;
    private MeetingMember host;
    private LayoutInflater inflater;
    /**
     * Holds the host's tel plus the tel of each added member. insertItem checks it to skip
     * duplicates, and deletion and setHost update it.
     */
    private List<String> tels = new ArrayList<>();//缓存的tel集体

    private boolean showAdd = true;
    private boolean canDelete = true;//是否能够进行删除

    private DeleteCallback deleteCallback;

    public MeetingMemberChooseAdapter(Context c, MeetingMember host, IAddMemberAction action) {
        context = c;
        inflater = LayoutInflater.from(context);
        this.host = host;
        this.action = action;
        if (this.host != null && !TextUtils.isEmpty(host.getTel())) {
            tels.add(host.getTel());
        }
    }

    /**
     * A member whose tel is already cached, including the host's tel, is dropped silently. An
     * in-range pos inserts at that index; any other pos, such as the -1 from the single-argument
     * overload, appends. No redraw happens here.
     */
    public void insertItem(int pos, MeetingMember meetingMember) {
        if (meetingMember == null) {
            return;
        }
        if (pos >= 0 && pos < items.size()) {
            if (!tels.contains(meetingMember.getTel())) {
                items.add(pos, meetingMember);
                tels.add(pos, meetingMember.getTel());
            }

        } else if (!tels.contains(meetingMember.getTel())) {
            items.add(meetingMember);
            tels.add(meetingMember.getTel());
        }

    }

    public void insertItem(MeetingMember meetingMember) {
        insertItem(-1, meetingMember);
    }

    public ArrayList<MeetingMember> getItems() {
        return items;
    }

    public void addItems(List<MeetingMember> memberList) {
        if (memberList == null) {
            return;
        }
        for (MeetingMember member : memberList) {
            insertItem(member);
        }
    }

    /**
     * Empties the members but puts the host's tel back into the cache, so the host's tel still
     * blocks duplicates.
     */
    public void clearItems() {
        items.clear();
        tels.clear();
        if (this.host != null && !TextUtils.isEmpty(host.getTel())) {
            tels.add(host.getTel());
        }
    }

    /**
     * Replaces the old host's tel in the cache with the new host's tel.
     */
    public void setHost(MeetingMember host) {
        if (this.host != null && !TextUtils.isEmpty(this.host.getTel())) {
            tels.remove(this.host.getTel());
        }
        this.host = host;
        if (this.host != null && !TextUtils.isEmpty(host.getTel())) {
            tels.add(host.getTel());
        }
    }

    public MeetingMember getHost() {
        return host;
    }

    public void setShowDelete(boolean showDelete) {
        this.showDelete = showDelete;
        notifyDataSetChanged();
    }

    /**
     * Changes only the count and does not redraw. Without the add tile, getCount is one lower and
     * position items.size()+1 is never requested.
     */
    public void setShowAdd(boolean showAdd) {
        this.showAdd = showAdd;
    }

    public void setCanDelete(boolean canDelete) {
        this.canDelete = canDelete;
    }

    public void setDeleteCallback(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    @Override
    public int getCount() {
        // The host cell plus the members, plus the add tile when shown. For example, three members
        // give five cells, with the add tile at position 4.
        return showAdd ? items.size() + 2 : items.size() + 1;
    }

    @Override
    public MeetingMember getItem(int position) {
        // Positions above the member count, which hold the add tile, return null.
        if (position < 0 || position > items.size()) {
            return null;
        }
        if (position == 0) {
            //0 是我自己
            return host;
        }
        return items.get(position - 1);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = new CircleGridItem(context);
        }
        final CircleGridItem gridItem = (CircleGridItem) convertView;
        // Clears text, the image, the delete badge and the click listeners before binding, so a
        // recycled view holds no state from its last position.
        gridItem.setShortName("");
        gridItem.setName("");
        gridItem.setCircleImageResource(0);
        gridItem.setOnClickListener(null);
        gridItem.setDeleteVisibility(View.GONE);
        // A listener that returns false replaces any delete-mode long press left from a member
        // cell. This keeps the host and add cells from consuming long presses.
        gridItem.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                return false;
            }
        });
        setupView(position, gridItem);
        return convertView;
    }

    private void setupView(final int position, final CircleGridItem gridItem) {
        // Positions up to the member count are the host or a member; the position after them is
        // the add tile.
        if (position <= items.size()) {

            final MeetingMember item = getItem(position);
            gridItem.setNameColor(context.getResources().getColor(R.color.meeting_grid_item_name));
            String name = item.getName();
            gridItem.setName(name);

            Log.d("ColorXXX","111xx bg_circle_memb =="+R.color.bg_circle_memb);
            gridItem.setColor(R.color.bg_circle_memb);
            gridItem.setColorDraw(R.drawable.bg_circle_meet_item);
            if (position == 0) {
                //默认为自己
                gridItem.setShortName("我");
            } else {
                //显示成员缩写名
                if(name.length()>2) {
                    gridItem.setShortName(name.substring(name.length() - 2));
                }else{
                    gridItem.setShortName(name);
                }
                // Delete badges are only set up on member cells, not on the host cell.
                gridItem.setDeleteVisibility(showDelete ? View.VISIBLE : View.GONE);
                gridItem.setOnDeleteClickListener(new CircleGridItem.OnDeleteClickListener() {
                    @Override
                    public void onClick(View v) {

                            // position was captured at bind time; notifyDataSetChanged below
                            // rebinds the cells with fresh positions after each removal. The tel
                            // leaves the cache so the member can be added again.
                            MeetingMember removed = items.remove(position - 1);
                            tels.remove(removed.getTel());
                            // Removing the last member ends delete mode and reports that before
                            // onDelete.
                            if (items.size() == 0) {
                                showDelete = false;
                                if (deleteCallback != null) {
                                    deleteCallback.stateChange(showDelete);
                                }
                            }
                            if (deleteCallback != null) {
                                deleteCallback.onDelete();
                            }
                            notifyDataSetChanged();

                    }
                });
                gridItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MeetingMember member = getItem(position);
                        showTelsDialog(member);
                    }
                });
                if(canDelete) {
                    gridItem.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Enters delete mode only when members exist, and reports the state
                            // either way. Returning true consumes the press so no click follows
                            // it.
                            showDelete = items.size() != 0;
                            if (deleteCallback != null) {
                                deleteCallback.stateChange(showDelete);
                            }
                            notifyDataSetChanged();
                            return true;
                        }
                    });
                }
            }
        } else {
            if (position == items.size() + 1) {
                gridItem.setCircleImageResource(R.drawable.icon_meeting_add);
                gridItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (action != null) {
                            action.addMember();
                        }

                    }
                });
            }
        }
    }

    /**
     * For Public members, looks up the org record by id and offers its tel and then its mobile,
     * skipping empty ones. The preselected entry is the last offered number already in the cache,
     * or index 0 when none is. Example: tel T1 and mobile M1 with M1 cached preselects index 1.
     * Choosing a number removes the preselected one from the cache, adds the chosen one, and sets
     * it on the member. Other members with a tel only get a toast saying their number is the only
     * one.
     */
    private void showTelsDialog(final MeetingMember meetingMember) {

        if (meetingMember.getMemberType() == SipMeetingMemberType.Public) {
            OrgMember orgMemberById = ContactManager.getInstance(context).getOrgMemberById(meetingMember.getId());
            // A missing org record shows a toast and opens no dialog.
            if(orgMemberById==null){
                ToastUtil.showToast(context, "获取部门成员失败");
                return;
            }
            List<String> allTels = new ArrayList<>();
            if (!TextUtils.isEmpty(orgMemberById.getMemTel())) {
                allTels.add(orgMemberById.getMemTel());
            }
            if (!TextUtils.isEmpty(orgMemberById.getMemMobile())) {
                allTels.add(orgMemberById.getMemMobile());
            }

            final String[] showTels = new String[allTels.size()];
            allTels.toArray(showTels);
            int chosePosition = 0;
            for (int i = 0; i < showTels.length; i++) {
                if (tels.contains(showTels[i])) {
                    chosePosition = i;

                }
            }
            final int finalChosePosition = chosePosition;
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle("请选择号码")
                    .setSingleChoiceItems(showTels, chosePosition, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //将其他号码去除
                            tels.remove(showTels[finalChosePosition]);
                            tels.add(showTels[which]);
                            //将showtel赋值给当前实体
                            meetingMember.setTel(showTels[which]);
                            dialog.dismiss();
                        }
                    });
            builder.create().show();
        } else if (!TextUtils.isEmpty(meetingMember.getTel())) {
            Toast.makeText(context, "当前号码为唯一号码", Toast.LENGTH_SHORT).show();
        }
    }

    public interface MemberItemListener {
        void onClickMember(int position);
    }

    public interface DeleteCallback {
        void stateChange(boolean isDelete);
        void onDelete();
    }

}
