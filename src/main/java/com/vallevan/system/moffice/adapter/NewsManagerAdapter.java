/*
 * Shows a list of VideoHistoryBean entries as rows with time, name and title, hiding the view with
 * id view_ring for entries whose isTree flag is set. Tapping a row sets the flag on the in-memory
 * entry and redraws that row. It then reads the "watch" list from PreferenceUtil, sets the flag on
 * the entry at the same position and writes the list back. The adapter's list and the stored list
 * are matched only by index, so they must hold entries in the same order.
 */
package com.vallevan.system.moffice.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vallevan.system.moffice.R;
import com.vallevan.system.moffice.bean.VideoHistoryBean;
import com.vallevan.system.moffice.unit.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class NewsManagerAdapter extends RecyclerView.Adapter<NewsManagerAdapter.NewHolder> {

    private List<VideoHistoryBean> mList;
    private Context context;
    private List<VideoHistoryBean> listbean1; //最新保存数据
    private List<VideoHistoryBean> listbean; //最新保存数据

    public NewsManagerAdapter(Context context, List<VideoHistoryBean> list) {
        this.context = context;
        this.mList = list;
    }

    @Override
    @NonNull
    public NewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.newsmanager_item, parent, false);
        NewHolder holder = new NewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull NewHolder holder, final int position) {
        // Both branches set visibility because holders are recycled, and a holder last bound to a
        // flagged entry would otherwise keep view_ring hidden for an unflagged one.
        if (mList.get(position).isTree()) {
            holder.view.setVisibility(View.GONE);
        } else {
            holder.view.setVisibility(View.VISIBLE);
        }

        holder.TimeTev.setText(mList.get(position).getAddTime());
        holder.textView.setText(mList.get(position).getMatchName());
        holder.textViewTitle.setText(mList.get(position).getMatchTitle());
        holder.relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click uses the position captured when this row was last bound.
                mList.get(position).setTree(true);
                updateData(position);
                listbean1 = PreferenceUtil.getInstance().getDataList("watch");
                // Indexes the stored list with the adapter's position, so the stored list needs an
                // entry at that index.
                listbean1.get(position).setTree(true);
                listbean = new ArrayList<>();
                listbean = listbean1;
                PreferenceUtil.getInstance().setDataList("watch", listbean);
            }
        });

    }

    /**
     * Makes RecyclerView call onBindViewHolder again for this row, which now hides view_ring
     * because the flag is set.
     */
    private void updateData(int position) {
        notifyItemChanged(position);
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    /**
     * Looks up the row's views once per inflated item so binding only sets their values.
     */
    class NewHolder extends RecyclerView.ViewHolder {
        TextView TimeTev;
        TextView textView;
        TextView textViewTitle;
        RelativeLayout relativeLayout;
        View view;

        public NewHolder(View itemView) {
            super(itemView);
            view=itemView.findViewById(R.id.view_ring);
            TimeTev = itemView.findViewById(R.id.time);
            textView = itemView.findViewById(R.id.tv_content);
            textViewTitle = itemView.findViewById(R.id.tv_title);
            relativeLayout = itemView.findViewById(R.id.message_layout);
        }
    }
}
