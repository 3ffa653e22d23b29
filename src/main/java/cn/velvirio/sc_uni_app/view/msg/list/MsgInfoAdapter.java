/*
 * Backs a member grid built from CircleGridItem views. items holds the members, and when
 * canControl is set, one extra cell after them acts as an add button. showDelete toggles delete
 * badges on the member cells. Clicks, long clicks and badge taps go to an ItemActionListener by
 * position, and the adapter removes nothing by itself, so changes come back through removeItem or
 * setItems.
 */
package cn.velvirio.sc_uni_app.view.msg.list;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.widget.CircleGridItem;
import cn.velvirio.sc_uni_app.widget.DelegateMemberDialog;

import java.util.ArrayList;
import java.util.List;

import velvirio.cn.message.model.ConvrAccount;

public class MsgInfoAdapter extends BaseAdapter {
    private List<ConvrAccount> items;
    /**
     * Whether member cells show a delete badge. A long click flips it, and the add cell resets it.
     */
    private boolean showDelete = false;
    /**
     * Turns on the add cell, long-click toggling and the delete dialog on member clicks.
     */
    private boolean canControl = false;
    private ItemActionListener itemActionListener;
    private Context context;

    public MsgInfoAdapter(Context context, List<ConvrAccount> items) {
        this.context = context;
        setItems(items);
    }

    public void setItems(List<ConvrAccount> items) {
        this.items = items;
        if (this.items == null) {
            this.items = new ArrayList<>();
        }
        // A null list becomes an empty ArrayList, so getCount and setupView never see null.
        notifyDataSetChanged();
    }

    public void setCanControl(boolean canControl) {
        this.canControl = canControl;
        notifyDataSetChanged();
    }

    public void setItemActionListener(ItemActionListener itemActionListener) {
        this.itemActionListener = itemActionListener;
    }

    public void removeItem(ConvrAccount item) {
        // Removes by equals through List.remove(Object). A null or absent item leaves the list and
        // the view untouched.
        if (item != null && items.contains(item)) {
            items.remove(item);
            notifyDataSetChanged();
        }
    }

    public boolean isShowDelete() {
        return showDelete;
    }

    public void setShowDelete(boolean showDelete) {
        this.showDelete = showDelete;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // With control on, the count is the members plus one. For 3 members it gives 4 cells, and
        // position 3 is the add cell.
        if (canControl) {
            return items.size() + 1;
        } else {
            return items.size();
        }
    }

    @Override
    public ConvrAccount getItem(int position) {
        // Positions past the members, such as the add cell, return null.
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        } else {
            return null;
        }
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

        CircleGridItem itemView = (CircleGridItem) convertView;
        // Text and badge are reset before setup, because convertView may come from another
        // position.
        itemView.setShortName("");
        itemView.setName("");
        itemView.setDeleteVisibility(View.GONE);
        setupView(position, itemView);

        return convertView;
    }

    private void setupView(final int position, CircleGridItem itemView) {
        if (position < items.size()) {
            ConvrAccount item = getItem(position);
            itemView.setNameColor(context.getResources().getColor(R.color.meeting_grid_item_name));
            String name = item.getName() != null ? item.getName() : "";
            itemView.setName(name);
            // Every member cell uses the same fixed circle color.
            itemView.setColor(0xff8591ba);

            if (position < items.size()) {
                if (name.length() > 2) {
                    itemView.setShortName(name.substring(name.length() - 2));
                } else {
                    itemView.setShortName(name);
                }
                // Position 0, the first member, never shows a delete badge, even when showDelete
                // is on.
                itemView.setDeleteVisibility(position > 0 && showDelete ? View.VISIBLE : View.GONE);
                // The listener receives the position captured at bind time, not the account, so
                // the caller maps it back to its own list.
                itemView.setOnDeleteClickListener(new CircleGridItem.OnDeleteClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (itemActionListener != null) {
                            itemActionListener.onDelete(position);
                        }
                    }
                });
                if (canControl) {
                    itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // A long click flips delete mode, but a single member forces it off.
                            // All cells then rebind to show or hide their badges.
                            showDelete = !showDelete;
                            if (items.size() == 1) {
                                showDelete = false;
                            }
                            notifyDataSetChanged();
                            return true;
                        }
                    });
                }
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // In control mode a tap opens a confirmation dialog: the positive button
                        // reports onDelete and the negative button only closes the dialog.
                        // Otherwise the tap is reported as onClickItem.
                        if (canControl) {
                            new DelegateMemberDialog(context)
                                    .builder()
                                    .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (itemActionListener != null) {
                                                itemActionListener.onDelete(position);
                                            }
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        } else {
                            if (itemActionListener != null) {
                                itemActionListener.onClickItem(position);
                            }
                        }
                    }
                });
            }

        } else if (position == items.size()) {
            // Tapping the add cell leaves delete mode and refreshes the grid before asking the
            // listener to add an account.
            itemView.setCircleImageResource(R.drawable.icon_meeting_add);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDelete = false;
                    notifyDataSetChanged();
                    if (itemActionListener != null) {
                        itemActionListener.addAccount();
                    }
                }
            });
        } else if (position == items.size() + 1) {
            itemView.setCircleImageResource(R.drawable.icon_meeting_control);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDelete = !showDelete;
                    if (items.size() == 1) {
                        showDelete = false;
                    }
                }
            });
        }
    }

    public interface ItemActionListener {
        void onDelete(int position);

        void addAccount();

        void onClickItem(int position);
    }
}
