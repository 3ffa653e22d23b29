/*
 * Lets the user search in one list across dispatch groups, organization members and local
 * contacts, then opens the detail page that matches each row. initView starts the page in search
 * mode: it shows the search row, focuses the field and forces the keyboard, then wires the
 * listeners, registers the receiver and calls initData. initData builds the three kinds of rows on
 * a pool executor, and on the main thread installs the adapter, copies its items into originalList
 * and reruns any query already typed. Each text change cancels the previous SearchTask and starts
 * a new one, which filters originalList in the background and hands its result to the adapter. Any
 * contact event that carries arguments reloads everything.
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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.utils.CharacterParser;
import cn.velvirio.sc_uni_app.utils.ThreadPoolManager;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.contact.list.SearchContactAdapter;
import cn.velvirio.sc_uni_app.vo.ContactItem_jwj;
import cn.velvirio.sc_uni_app.widget.ClearEditText;
import cn.velvirio.sc_uni_app.widget.SideBar;

import java.util.ArrayList;
import java.util.List;

import velvirio.cn.contact.event.ContactEventArgs;
import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.DispGroup;
import velvirio.cn.contact.model.LocalContact;
import velvirio.cn.contact.model.OrgMember;

public class ContactSearchActivity extends BaseActivity {
	
	private static final String TAG = ContactSearchActivity.class.getCanonicalName();
	
	protected View searchBtnView;
	protected LinearLayout searchLayout;
	protected ClearEditText searchEdit;
	protected TextView cancelView;
	protected ListView listView;
	protected TextView dialog;
	protected SideBar sideBar;
	protected TextView emptyTextView;
	
	protected ContactManager contactManager;
	/**
	 * Null until the first load completes; a SearchTask that finishes before then drops its
	 * result.
	 */
	protected SearchContactAdapter listAdapter;
	
	protected BroadcastReceiver contactReceiver;
	
	/**
	 * 存放所有组，本地联系人，企业联系人的原始对象系列的数据
	 */
	protected List<ContactItem_jwj> originalList = new ArrayList<ContactItem_jwj>();
	
	/**
	 * 汉字转换成拼音的类
	 */
	protected CharacterParser characterParser;
	
	/**
	 * Holds the most recent search so that the next keystroke can cancel it.
	 */
	private SearchTask searchTask;

	@Override
	public int getLayoutId() {
		return R.layout.activity_contact_search;
	}
	
	private void initBindView(){
		searchBtnView = findViewById(R.id.rl_search_btn);
		searchLayout = (LinearLayout) findViewById(R.id.ll_search);
		searchEdit = (ClearEditText)findViewById(R.id.search_edit);
		cancelView = (TextView)findViewById(R.id.tv_cancel);
		listView = (ListView) findViewById(R.id.listView);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar = (SideBar) findViewById(R.id.sideBar);
		emptyTextView = (TextView) findViewById(R.id.empty);
	}
	
	@Override
	public void initView() {
		
		initBindView();
		
		contactManager = ContactManager.getInstance(this);
		characterParser = CharacterParser.getInstance();
		
		// The page opens straight into search mode, so the search button is hidden and the search
		// row is shown from the start.
		searchBtnView.setVisibility(View.GONE);
		searchLayout.setVisibility(View.VISIBLE);
		
		cancelView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);  
		        inputMethodManager.hideSoftInputFromWindow(searchEdit.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
				// Hides the keyboard first, then hands off to onBack.
				ContactSearchActivity.this.onBack(null);
			}
		});
		
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				if(null == listAdapter){
					return;
				}
				// 该字母首次出现的位置
				int position = listAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					listView.setSelection(position);
				}
			}
		});
		
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Null text is passed on as null; SearchTask uses TextUtils.isEmpty, so a null
				// query shows every row, the same as an empty one.
				onSearchEditChanged(null == s?null:s.toString());
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Reads the row from the adapter field, which is the adapter installed on the
				// list.
				ContactItem_jwj contactItem = listAdapter.getItem(position);
				if(null == contactItem){
					return;
				}
				
				// Picks a detail page by row type. Type 1 is looked up as a group. Type 0 rows not
				// marked private are organization members, and type 0 private rows are local
				// contacts looked up by an int id. Rows of any other type do nothing.
				if(1 == contactItem.type){
					//group.
					DispGroup group = contactManager.getDispGroupById(contactItem.id);
					
					openGroup(group);
				}else if(0 == contactItem.type && !contactItem.isPrivate){
					//orgmember.
					OrgMember orgMember = contactManager.getOrgMemberById(contactItem.id);
					
					openOrgMember(orgMember);
				}else if(0 == contactItem.type){
					//local contact.
					LocalContact localContact = contactManager.getLocalContactById((int)contactItem.id);
					
					openLocalContact(localContact);
				}
			}
		});
		listView.setEmptyView(emptyTextView);
		
		initContactReceiver();
		
		//let the edittext get focus, then key board will show.
		searchEdit.setFocusable(true);
		searchEdit.setFocusableInTouchMode(true);
		searchEdit.requestFocus();
		// SOFT_INPUT_STATE_ALWAYS_VISIBLE asks for the keyboard whenever the window gains focus,
		// so it appears on entry together with the focus request above.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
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
					
					// Unlike the private contacts page, this receiver does not check the event
					// type: any event with arguments triggers a full reload on the main thread.
					new Handler(Looper.getMainLooper()).post(new Runnable(){
						@Override
						public void run() {
							initData();
						}
						
					});
				}
			};
		}
		
		IntentFilter intentFilter = new IntentFilter();
		//reset.
		intentFilter.addAction("velvirio.cn.contact.ContactEventArgs.ACTION_RESET");
		//load.
		intentFilter.addAction("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
		
		registerReceiver(contactReceiver, intentFilter);
	}
	
	protected void destroyContactReceiver(){
		if(null != contactReceiver){
			unregisterReceiver(contactReceiver);
			contactReceiver = null;
		}
	}
	
	protected void onSearchEditChanged(String searchString){
		
		Log.i(TAG, "onSearchEditChanged()");
		if(searchTask != null){
			// A cancelled AsyncTask never runs onPostExecute, so results from an older query
			// cannot overwrite the results of a newer one.
			searchTask.cancel(true);
		}
		
		searchTask = new SearchTask();
		searchTask.setSearchStr(searchString);
		// execute() uses AsyncTask's default executor, separate from the page-load executor used
		// by initData.
		searchTask.execute();
	}
	
	protected void initData() {
		
		new AsyncTask<Context, Void, SearchContactAdapter>(){

			@Override
			protected SearchContactAdapter doInBackground(Context... params) {
				if(null == params || params.length <= 0){
					return null;
				}
				
				Log.d(TAG, "load data use AsyncTask");
				
				List<ContactItem_jwj> list = new ArrayList<ContactItem_jwj>();
				
				// Rows are appended in a fixed order: groups first, then organization members,
				// then local contacts.
				list.addAll(buildAllGroups());
				list.addAll(buildAllPublicContacts());
				list.addAll(buildAllPrivateContacts());
				
				return new SearchContactAdapter(params[0], list);
			}
			
			@Override 
			protected void onPostExecute(SearchContactAdapter result){
				if(null == result){
					return;
				}

				ListView contactListView = listView;
				listAdapter = result;
				contactListView.setAdapter(listAdapter);
				// Assigns a fresh copy instead of clearing the list, so a SearchTask still running
				// keeps iterating the previous list and never sees it change.
				originalList = new ArrayList<ContactItem_jwj>(listAdapter.getItems());
				String query = searchEdit.getText().toString();
				// Text typed while the load was running is searched again against the new data.
				if(!TextUtils.isEmpty(query)){
					onSearchEditChanged(query);
				}
				
				Log.d(TAG, "load data use AsyncTask done");
			}
		}.executeOnExecutor(ThreadPoolManager.getInstance().getPageDataLoadExecutor(), new Context[]{ContactSearchActivity.this});
	}
	
	protected List<ContactItem_jwj> buildAllPublicContacts(){
		List<ContactItem_jwj> result = new ArrayList<ContactItem_jwj>();
		
		List<OrgMember> orgList = contactManager.getAllOrgMembers();
		
		for(OrgMember orgMem : orgList){
			// Each member row keeps the member's sort index and the member object itself in data.
			ContactItem_jwj contactItem = new ContactItem_jwj(ContactItem_jwj.TYPE_MEMBER, orgMem.getMemName());
			contactItem.id = orgMem.getId();
			contactItem.index = orgMem.getSortIndex();//record the index in the list.
			contactItem.data = orgMem;
			
			result.add(contactItem);
		}
		
		return result;
	}
	
	/**
	 * 构建所有组项数据
	 */
	protected List<ContactItem_jwj> buildAllGroups(){
		Log.d(TAG, "buildAllGroups...");
		List<ContactItem_jwj> result = new ArrayList<ContactItem_jwj>();
		
		List<DispGroup> groups = contactManager.getAllDispGroup();
		
		for(DispGroup group : groups){
			ContactItem_jwj contactItem = new ContactItem_jwj(ContactItem_jwj.TYPE_GROUP, group.getGroupName());
			// Group types 0, 1 and 2 each pick an icon; any other type leaves iconResId at its
			// default.
			switch(group.getGroupType()){
			case 0:{
				contactItem.iconResId = R.drawable.icon_group_dispatch;
				break;
			}
			case 1:{
				contactItem.iconResId = R.drawable.icon_group_talkback;
				break;
			}
			case 2:{
				contactItem.iconResId = R.drawable.icon_group_broadcast;
				break;
			}
			}
			contactItem.id = group.getId();
			contactItem.index = group.getSortIndex();
			
			result.add(contactItem);
		}
		
		Log.d(TAG, "buildAllGroups done");
		return result;
	}
	
	protected List<ContactItem_jwj> buildAllPrivateContacts(){
		List<ContactItem_jwj> result = new ArrayList<ContactItem_jwj>();

		List<LocalContact> localList = contactManager.getAllLocalContacts();
		
		for (LocalContact localContact : localList) {
			//test, judge if the data  available.
			if(null == localContact.getName()){
				continue;
			}
			ContactItem_jwj contactItem = new ContactItem_jwj(ContactItem_jwj.TYPE_MEMBER, localContact.getName());
			// Unlike the private contacts page, these local contacts are not sorted and keep the
			// order the manager returns. The id is narrowed to int, which matches the int cast
			// used when a row is opened.
			contactItem.id = localContact.getId().intValue();
			if(localContact.getPhone().size() > 0){
				contactItem.number = localContact.getPhone().get(0);
			}
			contactItem.isPrivate = true;
			
			result.add(contactItem);
		}

		return result;
	}
	
	private class SearchTask extends AsyncTask<String, Void, List<ContactItem_jwj>>{
		
		private String searchStr;
		
		public void setSearchStr(String str){
			searchStr = str;
		}
		
		@Override
		protected List<ContactItem_jwj> doInBackground(String... params) {
			// Returning null here also reaches onPostExecute, which then leaves the list as it is.
			if(originalList.size() == 0){
				return null;
			}
			
			List<ContactItem_jwj> filterDataList = new ArrayList<ContactItem_jwj>();
			
			// A null or empty query copies every row, which restores the full list.
			if (TextUtils.isEmpty(searchStr)) {
				filterDataList.addAll(originalList);
			} else {
				for (ContactItem_jwj contactItem : originalList) {
					// Cancellation is checked once per row, so a replaced search stops early
					// instead of scanning the whole list.
					if(isCancelled()){
						return null;
					}
					// The match rule is the same as on the private contacts page: the trimmed,
					// lowercased query must appear in the lowercased name, in its pinyin, or in
					// firstLetters. For example, " AN " matches "Anna".
					if(null != contactItem.text &&
							(contactItem.text.toLowerCase().contains(searchStr.trim().toLowerCase()) ||
							characterParser.getStringPinYin(contactItem.text.toLowerCase()).contains(searchStr.trim().toLowerCase()) ||
							(!TextUtils.isEmpty(contactItem.firstLetters) && contactItem.firstLetters.toLowerCase().contains(searchStr.trim().toLowerCase())))){
						filterDataList.add(contactItem);
					}
				}
			}
			
			return filterDataList;
		}
		
		protected void onPostExecute(List<ContactItem_jwj> result){
			// the list may not be loaded yet
			if(null == listAdapter || null == result){
				return;
			}
			listAdapter.setItems(result);
		}
	}
	
	/**
	 * open the group detail page.
	 */
	public void openGroup(DispGroup group){
		// A group without a group number is not opened.
		if(null == group || null == group.getGroupNo()){
			return;
		}
		
		Intent intent = new Intent(context, GroupDetailActivity.class);
		// The group id is sent as a long extra.
		intent.putExtra("id", group.getId().longValue());
		
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	public void openOrgMember(OrgMember member){
		if(null == member){
			return;
		}
		
		Intent intent = new Intent(this, ContactDetailActivity.class);
		intent.putExtra("id", member.getId().longValue());
		
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
	
	public void openLocalContact(LocalContact local){
		if(null == local){
			return;
		}
		
		Intent intent = new Intent(this, ContactDetailActivity.class);
		intent.putExtra("id", local.getId().longValue());
		// Organization members and local contacts both open ContactDetailActivity with an "id"
		// extra; only this path adds isPrivate set to true, which tells the two kinds apart.
		intent.putExtra("isPrivate", true);
		
		startActivity(intent);
		overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}
}
