/*
 * Dialog that lists phone numbers for the user to pick and marks the current choice. setData gives
 * the numbers and the current choice to a private adapter and sizes the list between two and six
 * item heights. Tapping a row reports the old and new number to the listener, then closes the
 * dialog; the cancel text closes it without reporting. The adapter's view holder labels each
 * number with one of two type strings, chosen by StringUtils.isCellPhone, and shows a selected or
 * unselected check icon.
 */
package cn.velvirio.sc_uni_app.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.jaldevel.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class TelSelectDialog extends Dialog {
  protected ListView listView;
  protected TextView tvCancel;
  private TelSelectListAdapter listAdapter;

  private final int perItemHeight;
  private final int minHeight;
  private final int maxHeight;

  private OnSelectTelListener onSelectTelListener;

  public TelSelectDialog(@NonNull Context context) {
    super(context, R.style.BaseDialogStyle);

    setContentView(R.layout.dialog_tel_select);

    // setContentView has already inflated the layout into the window's decor view, so both views
    // are found there.
    listView = (ListView) getWindow().getDecorView().findViewById(R.id.listView);
    tvCancel = (TextView) getWindow().getDecorView().findViewById(R.id.tv_cancel);

    Resources res = context.getResources();
    // The offset variant truncates the dimension to whole pixels. Both bounds derive from it; for
    // example, 48 px per item gives a minimum of 96 and a maximum of 288.
    perItemHeight = res.getDimensionPixelOffset(R.dimen.dialog_tel_select_item_height);
    minHeight = 2 * perItemHeight;
    maxHeight = 6 * perItemHeight;

    tvCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dismiss();
      }
    });

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A missing listener or adapter skips the report, but the dialog still closes.
        if (onSelectTelListener != null && listAdapter != null) {
          String selectedTel = listAdapter.getItem(position);
          // Tapping the number that is already selected reports null as the new value, so the
          // listener can tell "no change" apart from a change.
          if (selectedTel.equals(listAdapter.getCurrentSelectedTel())) {
            onSelectTelListener.selectTel(listAdapter.getCurrentSelectedTel(), null);
          } else {
            onSelectTelListener.selectTel(listAdapter.getCurrentSelectedTel(), selectedTel);
          }
        }
        dismiss();
      }
    });

    listAdapter = new TelSelectListAdapter(context);
    listView.setAdapter(listAdapter);
  }

  /**
   * items must be non-null here because its size is read directly, even though the adapter itself
   * turns null into an empty list.
   */
  public void setData(List<String> items, String currentSelectedTel) {
    listAdapter.setData(items, currentSelectedTel);

    // The list height is clamped between the two bounds; at 48 px per item, 3 numbers give 144 px,
    // 1 number is raised to 96 and 10 numbers are capped at 288.
    int listHeight = items.size() * perItemHeight;
    if (listHeight > maxHeight) {
      listHeight = maxHeight;
    }

    if (listHeight < minHeight) {
      listHeight = minHeight;
    }

    // Relies on the list already having layout params from the inflated layout; writing them back
    // through setLayoutParams requests a new layout.
    ViewGroup.LayoutParams lp = listView.getLayoutParams();
    lp.height = listHeight;
    listView.setLayoutParams(lp);

    listAdapter.notifyDataSetChanged();
  }

  public void setOnSelectTelListener(OnSelectTelListener onSelectTelListener) {
    this.onSelectTelListener = onSelectTelListener;
  }

  /**
   * Holds the numbers and the current choice for the list. A null list is replaced with an empty
   * one, so getCount and getItem never see null.
   */
  private class TelSelectListAdapter extends BaseAdapter {
    private List<String> items;
    private String currentSelectedTel;

    private LayoutInflater inflater;

    TelSelectListAdapter(Context context) {
      inflater = LayoutInflater.from(context);

      setData(null, null);
    }

    public void setData(List<String> items, String currentSelectedTel) {
      this.items = items;
      if (this.items == null) {
        this.items = new ArrayList<>();
      }
      this.currentSelectedTel = currentSelectedTel;
    }

    String getCurrentSelectedTel() {
      return currentSelectedTel;
    }

    @Override
    public int getCount() {
      return items.size();
    }

    @Override
    public String getItem(int position) {
      // Positions out of range return null instead of throwing.
      if (position < 0 || position >= items.size()) {
        return null;
      }
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final ViewHolder holder;
      // Rows are recycled: a row is inflated only when no convertView is offered, and the holder
      // kept in its tag saves repeated findViewById calls.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.item_tel_select, parent, false);
        holder = new ViewHolder(convertView);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      holder.setItem(getItem(position), currentSelectedTel);

      return convertView;
    }

    private class ViewHolder {
      TextView tvTelType;
      TextView tvTel;
      ImageView ivCheckTel;

      public ViewHolder(View view) {
        tvTelType = (TextView) view.findViewById(R.id.tv_tel_type);
        tvTel = (TextView) view.findViewById(R.id.tv_tel);
        ivCheckTel = (ImageView) view.findViewById(R.id.iv_check_tel);
      }

      void setItem(String item, String currentTel) {
        boolean isMobile = StringUtils.isCellPhone(item);
        tvTelType.setText(isMobile ? R.string.contact_select_mobile : R.string.contact_select_tel);
        tvTel.setText(item);
        // A row is checked only when a non-empty current number exactly equals the item, so the
        // same number written with extra spaces counts as different.
        if (TextUtils.isEmpty(currentTel) || !item.equals(currentTel)) {
          ivCheckTel.setImageResource(R.drawable.icon_meeting_list_unselected);
        } else {
          ivCheckTel.setImageResource(R.drawable.icon_meeting_list_selected);
        }
      }
    }
  }


  /**
   * Called from the item-click handler just before the dialog dismisses; cancelling never calls
   * it.
   */
  public interface OnSelectTelListener {
    /**
     * @param currentSelectedTel 原来的电话号码，有可能为null
     * @param selectedTel        已选电话号码，与原来的相同时为null
     */
    void selectTel(String currentSelectedTel, String selectedTel);
  }
}
