/*
 * Supplies the activity_file_message_list layout to BaseActivity and leaves initView empty, so the
 * screen shows only that layout.
 */
package cn.velvirio.sc_uni_app.view.msg;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;

public class FileMessageListActivity extends BaseActivity {

  private static final String TAG = FileMessageListActivity.class.getCanonicalName();
  /**
   * Prefixed with the canonical class name, which keeps this key distinct from other activities'
   * extras.
   */
  public static final String EXTRA_CONVERSATION_ID = TAG + ".extra_conversation_id";

  private static final int PAGE_SIZE = 10;

  @Override
  public int getLayoutId() {
    return R.layout.activity_file_message_list;
  }

  @Override
  public void initView() {

  }
}
