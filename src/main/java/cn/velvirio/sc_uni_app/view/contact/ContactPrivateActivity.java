/*
 * Shows the device's local contacts as a list, with a side letter bar for jumping, a search row
 * that can be shown or hidden and filters the list in place, and item taps that open a detail
 * page. initView binds the views, wires the listeners, registers the broadcast receiver and starts
 * initData. initData builds the items on a pool executor, then on the main thread installs a new
 * adapter and copies its items into originalList. Typing filters originalList into that adapter
 * and leaves originalList itself unchanged. The receiver reruns initData on contact events of type
 * 4 until onDestroy unregisters it.
 */
package cn.velvirio.sc_uni_app.view.contact;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.CharacterParser;
import cn.velvirio.sc_uni_app.utils.ThreadPoolManager;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.contact.list.BaseContactListAdapter;
import cn.velvirio.sc_uni_app.view.contact.list.ContactListAdapter;
import cn.velvirio.sc_uni_app.vo.ContactItem_jwj;
import cn.velvirio.sc_uni_app.widget.ClearEditText;
import cn.velvirio.sc_uni_app.widget.SideBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import velvirio.cn.contact.event.ContactEventArgs;
import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.LocalContact;

public class ContactPrivateActivity extends BaseActivity {
	
	private static final String TAG = ContactPrivateActivity.class.getCanonicalName();

	protected RelativeLayout topRelativeLayout;
	protected TextView titleTextView;
	
	protected View searchBtnView;
	
	protected LinearLayout searchLayout;
	protected ClearEditText searchEditText;
	protected View cancelView;
	
	protected ListView listView;
	protected TextView dialog;
	protected SideBar sideBar;
	protected TextView empty;

	protected ContactManager contactManager;
	protected ContactListAdapter listAdapter;
	
	/**
	 * Created at most once by initContactReceiver and registered there; onDestroy unregisters it
	 * and sets it back to null.
	 */
	private BroadcastReceiver contactReceiver;
	
	/**
	 * 存放原始对象系列的数据
	 */
	protected List<ContactItem_jwj> originalList = new ArrayList<ContactItem_jwj>();
	
	
	/**
	 * 汉字转换成拼音的类
	 */
	protected CharacterParser characterParser;
	
	@Override
	public int getLayoutId() {
		return R.layout.activity_base_contact;
	}
	
	/**
	 * 绑定控件
	 */
	private void initBindView(){
		topRelativeLayout = (RelativeLayout) findViewById(R.id.rl_top);
		titleTextView = (TextView) findViewById(R.id.title);
		
		searchBtnView = findViewById(R.id.rl_search_btn);
		searchLayout = (LinearLayout) findViewById(R.id.ll_search);
		searchEditText = (ClearEditText) findViewById(R.id.search_edit);
		cancelView = findViewById(R.id.tv_cancel);
		listView = (ListView) findViewById(R.id.listView);
		
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar = (SideBar) findViewById(R.id.sideBar);
		
		empty = (TextView) findViewById(R.id.empty);
	}
	
	@Override
	public void initView() {
		initBindView();
		
		contactManager = ContactManager.getInstance(context);
		characterParser = CharacterParser.getInstance();
		
		titleTextView.setText("手机通讯录");
		sideBar.setTextView(dialog);
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// listAdapter stays null until the first load finishes, so letters touched before
				// then do nothing.
				if(null == listAdapter){
					return;
				}
				// 该字母首次出现的位置
				int position = listAdapter.getPositionForSection(s.charAt(0));
				// getPositionForSection gives -1 when no item falls under that letter, and the
				// list then keeps its current position.
				if (position != -1) {
					listView.setSelection(position);
				}
			}
		});
		
		searchBtnView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Search mode hides the title bar and the search button and shows the search row;
				// the cancel handler below undoes each of these steps.
				topRelativeLayout.setVisibility(View.GONE);
				searchBtnView.setVisibility(View.GONE);
				
				searchLayout.setVisibility(View.VISIBLE);
				
				// The field must be focusable and hold focus before showSoftInput can attach the
				// keyboard to it.
				searchEditText.setFocusable(true);
				searchEditText.setFocusableInTouchMode(true);
				searchEditText.requestFocus();
				InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
			    inputMethodManager.showSoftInput(searchEditText, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		
		searchEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Passes the current listAdapter field, which may still be null;
				// onSearchEditChanged returns first in that case, because originalList stays empty
				// until an adapter has been installed.
				onSearchEditChanged(s.toString(), listAdapter);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		cancelView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				topRelativeLayout.setVisibility(View.VISIBLE);
				searchBtnView.setVisibility(View.VISIBLE);
				
				searchLayout.setVisibility(View.GONE);
				// Clearing the text fires the watcher with an empty string, which restores the
				// full list before search mode closes.
				searchEditText.setText("");
				InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);  
		        inputMethodManager.hideSoftInputFromWindow(searchEditText.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);  
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object object = parent.getAdapter().getItem(position);
				// The adapter can return null or an object of another type; only ContactItem_jwj
				// rows open a detail page.
				if(null == object || !(object instanceof ContactItem_jwj)){
					return;
				}

				ContactItem_jwj contactItem = (ContactItem_jwj) object;

				Intent intent = new Intent(ContactPrivateActivity.this, ContactDetailActivity.class);
				intent.putExtra("id", contactItem.id);
				// Along with the id, this flags the row as a local contact for
				// ContactDetailActivity.
				intent.putExtra("isPrivate", true);
				
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
			}
		});
		listView.setEmptyView(empty);
		
		//init broadcast receiver.
		initContactReceiver();
		
		initData();
	}
	
	@Override
	protected void onDestroy() {
		destroyContactReceiver();
		super.onDestroy();
	}
	
	protected void initContactReceiver(){
		if(null == contactReceiver){
			contactReceiver = new BroadcastReceiver(){
				@Override
				public void onReceive(Context context, Intent intent) {
					if(null == intent){
						return;
					}
					ContactEventArgs args = intent.getParcelableExtra("Extra_AbsEventArgs");
					if(null == args){
						return;
					}
					
					// Only events of type 4 reload the list, and other event types are ignored.
					// The reload is posted to the main looper so that initData, which starts an
					// AsyncTask, always runs on the main thread.
					if(4 == args.getType()){
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								initData();
							}
						});
					}
				}
			};
		}
		
		// The receiver hears both the reset and the loaded actions, then filters them further by
		// event type.
		IntentFilter intentFilter = new IntentFilter();
		//reset.
		intentFilter.addAction("velvirio.cn.contact.ContactEventArgs.ACTION_RESET");
		//load.
		intentFilter.addAction("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
		
		registerReceiver(contactReceiver, intentFilter);
	}
	
	protected void destroyContactReceiver(){
		if(null != contactReceiver){
			//unregister.
			unregisterReceiver(contactReceiver);
			// Nulling the field lets a later initContactReceiver call build and register a new
			// receiver.
			contactReceiver = null;
		}
	}
	
	/**
	 * 搜索过滤的方法
	 */
	protected void onSearchEditChanged(String searchString, BaseContactListAdapter listAdapter){
		
		Log.i(TAG, "onSearchEditChanged()");
		
		// Nothing is loaded yet, so there is nothing to filter.
		if(originalList.size() == 0){
			return;
		}
		
		List<ContactItem_jwj> filterDataList = new ArrayList<ContactItem_jwj>();
		// 空的字符串，需要显示所有数据
		if (TextUtils.isEmpty(searchString)) {
			// An empty query copies every item, which brings back the full list.
			for (ContactItem_jwj contactItem : originalList) {
				filterDataList.add(contactItem);
			}
		} else {
			// 过滤出需要显示的list
			for (ContactItem_jwj contactItem : originalList) {
				// A row matches if the trimmed, lowercased query appears in its lowercased name,
				// in the pinyin of that name, or in its firstLetters. For example, the query " AN
				// " becomes "an" and matches the name "Anna". Rows with a null name never match.
				if(null != contactItem.text &&
						(contactItem.text.toLowerCase().contains(searchString.trim().toLowerCase()) ||
						characterParser.getStringPinYin(contactItem.text.toLowerCase()).contains(searchString.trim().toLowerCase()) ||
						(!TextUtils.isEmpty(contactItem.firstLetters) && contactItem.firstLetters.toLowerCase().contains(searchString.trim().toLowerCase())))){
					filterDataList.add(contactItem);
				}
			}
		}
		
		// Only the adapter's items are replaced, so the next query again filters the full
		// originalList.
		listAdapter.setItems(filterDataList);
	}
	
	protected void initData() {
		
		new AsyncTask<Context, Void, BaseContactListAdapter>(){

			@Override
			protected BaseContactListAdapter doInBackground(Context... params) {
				Log.d(TAG, "load data use AsyncTask");
				// Passes the worker thread's name to sipContext before the contact manager is read
				// from it.
				sipContext.libRegisterThread(Thread.currentThread().getName());
				List<ContactItem_jwj> list = buildAllPrivateContacts();
				
				// The adapter is built off the main thread; only onPostExecute touches the views.
				return new ContactListAdapter(params[0], list);
			}
			
			@Override 
			protected void onPostExecute(BaseContactListAdapter result){
				// Assigns the field and installs the adapter in one step, so later filtering goes
				// to the adapter that is on screen.
				listView.setAdapter((listAdapter = (ContactListAdapter) result));
				// The list is cleared and refilled in place, so the same originalList object holds
				// the new load.
				originalList.clear();
				originalList.addAll(listAdapter.getItems());
				// A query typed before this load is applied to the new list.
				if(!TextUtils.isEmpty(searchEditText.getText())){
					onSearchEditChanged(searchEditText.getText().toString(), listAdapter);
				}
			}
		}.executeOnExecutor(ThreadPoolManager.getInstance().getPageDataLoadExecutor(), new Context[]{ContactPrivateActivity.this});
	}
	
	protected List<ContactItem_jwj> buildAllPrivateContacts(){
		List<ContactItem_jwj> result = new ArrayList<ContactItem_jwj>();

		List<LocalContact> localList = contactManager.getAllLocalContacts();
		
		// Orders the contacts by their sort key before the rows are built, so the rows appear in
		// that order.
		Collections.sort(localList, new Comparator<LocalContact>() {
			@Override
			public int compare(LocalContact lhs, LocalContact rhs) {
				return lhs.getSortKey().compareTo(rhs.getSortKey());
			}
		});
		for (LocalContact localContact : localList) {
			//test, judge if the data  available.
			if(null == localContact.getName()){
				continue;
			}
			ContactItem_jwj contactItem = new ContactItem_jwj(ContactItem_jwj.TYPE_MEMBER, localContact.getName());
			// The id is narrowed to int and later sent as the "id" extra.
			contactItem.id = localContact.getId().intValue();
			// Only the first phone number is kept; contacts with no phone leave number unset.
			if(localContact.getPhone().size() > 0){
				contactItem.number = localContact.getPhone().get(0);
			}
			contactItem.isPrivate = true;

			result.add(contactItem);
		}

		return result;
	}
}
