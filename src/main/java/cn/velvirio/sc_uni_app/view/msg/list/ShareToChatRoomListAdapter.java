/*
 * Lists conversations as share targets and filters them by name as the user types. setItems keeps
 * the full list in originalList, search stores the query, and both call doSearch to rebuild the
 * shown items from them, so the order of these calls does not matter. getView recycles row views
 * through a ViewHolder stored in the view tag.
 */
package cn.velvirio.sc_uni_app.view.msg.list;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;

import java.util.ArrayList;
import java.util.List;

import velvirio.cn.message.model.Conversation;

public class ShareToChatRoomListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Conversation> originalList = new ArrayList<>();
    private List<Conversation> items = new ArrayList<>();

    private CharSequence search;

    public ShareToChatRoomListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * A null or empty list clears the targets; the current query is applied again to the new list.
     */
    public void setItems(List<Conversation> chatRooms) {
        originalList.clear();
        if (chatRooms != null && chatRooms.size() > 0) {
            originalList.addAll(chatRooms);
        }
        doSearch();
    }

    public void search(CharSequence s) {
        search = s;
        doSearch();
    }

    protected void doSearch() {
        items.clear();
        // An empty or null query shows every conversation.
        if (TextUtils.isEmpty(search)) {
            items.addAll(originalList);
        } else {
            for (Conversation room : originalList) {
                // contains is case-sensitive, so "team" does not match "Team"; conversations
                // without a name are left out whenever a query is set.
                if (room.getName() != null && room.getName().contains(search)) {
                    items.add(room);
                }
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Conversation getItem(int position) {
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change as the filter changes and cannot identify a
        // conversation.
        return position;
    }

    @Override
    public View getView(int position, View conView, ViewGroup parent) {
        View view;
        ViewHolder viewHolder;
        // A recycled row already holds its ViewHolder in its tag, which saves looking up its views
        // again.
        if (conView == null) {
            view = inflater.inflate(R.layout.item_share_to_chat_room, parent, false);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            view = conView;
            viewHolder = (ViewHolder) view.getTag();
        }

        Conversation room = getItem(position);
        viewHolder.bind(room);

        return view;
    }

    private class ViewHolder {

        private TextView tvUser;
        private TextView tvName;

        public ViewHolder(View rootView) {
            tvUser = rootView.findViewById(R.id.tv_user);
            tvName = rootView.findViewById(R.id.tv_name);
        }

        public void bind(Conversation room) {
            String name = room.getName();

            // avatar text: the last two characters of the name
            if (name != null && name.length() > 2) {
                String user = name.substring(name.length() - 2);
                tvUser.setText(user);
            } else {
                tvUser.setText(name);
            }
            tvName.setText(name);
        }
    }
}
