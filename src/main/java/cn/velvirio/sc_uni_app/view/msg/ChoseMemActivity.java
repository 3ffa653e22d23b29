/*
 * Lets the user pick one member of a group chat and hands that pick back to the calling screen.
 * The member list arrives as a parcelable list in the start intent, an "all members" entry is put
 * at its head, and a tap on any row returns that row's account as the result and closes the
 * screen. Both extra keys hold the same string, so the list comes in and the pick goes out under
 * one key name.
 */
package cn.velvirio.sc_uni_app.view.msg;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.msg.list.ChoseMemAdapter;

import com.zhy.adapter.recyclerview.MultiItemTypeAdapter;

import java.util.List;

import velvirio.cn.message.model.ConvrAccount;

/**
 * 选择某一群聊成员并返回
 */
public class ChoseMemActivity extends BaseActivity {

  public static final String EXTRA_MEMBER = "members";
  public static final String EXTRA_CHOOSE_MEMBER = "members";

  RecyclerView mRecyclerView;

  ChoseMemAdapter adapter;

  @Override
  public int getLayoutId() {
    return R.layout.activity_chose_mem;
  }

  @Override
  public void initView() {
    mRecyclerView = (RecyclerView) findViewById(R.id.lv_chose_mem);

    // With no extras the method stops here, so no adapter is set and the list stays empty.
    if (getIntent().getExtras() == null) {
      return;
    }
    List<ConvrAccount> accounts =
        getIntent().getExtras().getParcelableArrayList(EXTRA_MEMBER);
    // The entry inserted at index 0 has all-zero ids and a null last field, so position 0 always
    // returns this "all members" account rather than a real member.
    accounts.add(0, new ConvrAccount(0L, 0L, 0L, "全体成员", 0L, null));
    adapter = new ChoseMemAdapter(context, R.layout.item_recyc_mem_choose, accounts);
    mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
    mRecyclerView.setItemAnimator(new DefaultItemAnimator());
    mRecyclerView.setAdapter(adapter);

    adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
        // Positions index the adapter's own data, which includes the entry prepended above, so
        // position 3 is the third real member.
        ConvrAccount account = adapter.getDatas().get(position);
        Intent i = new Intent();
        i.putExtra(EXTRA_CHOOSE_MEMBER, account);
        // The result is set before finish() so that the caller receives RESULT_OK along with the
        // chosen account.
        setResult(Activity.RESULT_OK, i);

        finish();
      }

      @Override
      public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
        return false;
      }
    });
  }
}
