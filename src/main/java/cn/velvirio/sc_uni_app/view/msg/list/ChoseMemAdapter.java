/*
 * Shows ConvrAccount entries in a RecyclerView. CommonAdapter inflates the given layout and calls
 * convert for each position, and convert sets only the member name.
 */
package cn.velvirio.sc_uni_app.view.msg.list;

import android.content.Context;

import cn.velvirio.sc_uni_app.R;

import com.zhy.adapter.recyclerview.CommonAdapter;
import com.zhy.adapter.recyclerview.base.ViewHolder;

import java.util.List;

import velvirio.cn.message.model.ConvrAccount;

public class ChoseMemAdapter extends CommonAdapter<ConvrAccount> {
    private final String TAG = ChoseMemAdapter.class.getCanonicalName();

    public ChoseMemAdapter(Context context, int layoutId, List<ConvrAccount> accounts) {
        super(context, layoutId, accounts);
    }

    @Override
    protected void convert(ViewHolder viewHolder, ConvrAccount item, int position) {
        if (item != null) {
            // A null name is written as empty text, so a recycled row does not keep an earlier
            // name.
            viewHolder.setText(R.id.tv_member, item.getName() == null ? "" : item.getName());
        }
    }
}
