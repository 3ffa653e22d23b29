/*
 * Lets the user build a meeting by picking audio or video, collecting members in a grid adapter
 * and launching the meeting screen. The adapter holds the chosen members plus a separate host
 * entry built from the logged-in user by getSelf. That host entry is rebuilt whenever an
 * org-member contact broadcast arrives. Members are edited by a round trip: addMember packs the
 * current items into an Intent for SelectMeetMemberActivity, and onActivityResult replaces the
 * adapter's items with what comes back. Initial members and call type only take effect if their
 * setters run before initView.
 */
package cn.velvirio.sc_uni_app.view.meeting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.view.base.BaseActivity;
import cn.velvirio.sc_uni_app.view.base.BaseFragment;
import cn.velvirio.sc_uni_app.view.contact.SelectMeetMemberActivity;
import cn.velvirio.sc_uni_app.view.meeting.list.MeetingMemberChooseAdapter;
import cn.velvirio.sc_uni_app.vo.DataModel;
import cn.velvirio.sc_uni_app.vo.SelectMember;
import cn.velvirio.sc_uni_app.vo.meeting.MeetingMember;
import cn.jaldevel.sc_sip.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import velvirio.cn.contact.event.ContactEventArgs;
import velvirio.cn.contact.manager.impl.ContactManager;
import velvirio.cn.contact.model.LocalContact;
import velvirio.cn.contact.model.OrgMember;

/**
 * 发起会议Fragment.
 *
 */
public class NewMeetFragment extends BaseFragment implements IAddMemberAction {
    private static final String TAG = NewMeetFragment.class.getCanonicalName();
    /**
     * Request code linking the picker launched in addMember to the result handled in
     * onActivityResult; results with any other code are only passed on to super.
     */
    protected static final int CODE_ADD_MEMBER = 100;

    protected TextView tvTypeAudio;
    protected TextView tvTypeVideo;
    protected TextView topTextView;
    protected TextView tvDeleteHint;
    protected TextView finishDeleteTextView;
    protected GridView gridView;
    protected Button startButton;

    /**
     * Members to preload; they are added and then cleared only when initView first creates the
     * adapter.
     */
    private List<MeetingMember> initMembers;
    /**
     * True for a video call, false for audio; read in initView to preselect a label and in
     * startMeeting to choose the Intent action.
     */
    private boolean typeVideo = false;
    private MeetingMemberChooseAdapter gridAdapter;
    private OnStartMeetingListener onStartMeetingListener;
    private ContactManager contactManager;
    /**
     * Copied from sipContext at the end of initView and forwarded to MeetingActivity as
     * extra_is_multi.
     */
    private boolean isMultiVideo = false;
    private BroadcastReceiver receiver;

	public void setInitMembers(List<MeetingMember> initMembers) {
        this.initMembers = initMembers;
    }

    public void setTypeVideo(boolean typeVideo) {
        this.typeVideo = typeVideo;
    }

    public void setOnStartMeetingListener(OnStartMeetingListener onStartMeetingListener) {
        this.onStartMeetingListener = onStartMeetingListener;
    }
	
	/* (non-Javadoc)
	 * @see cn.velvirio.sc_uni_app.view.base.BaseFragment#getLayoutResource()
	 */
	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_new_meet;
	}

	/* (non-Javadoc)
	 * @see cn.velvirio.sc_uni_app.view.base.BaseFragment#initView()
	 */
	@Override
	protected void initView() {
		tvTypeAudio = (TextView)rootView.findViewById(R.id.tv_type_audio);
		tvTypeVideo = (TextView)rootView.findViewById(R.id.tv_type_video);
		topTextView = (TextView)rootView.findViewById(R.id.tv_top);
		finishDeleteTextView = (TextView)rootView.findViewById(R.id.tv_finish_delete);
		tvDeleteHint = (TextView)rootView.findViewById(R.id.tv_delete_hint);
		
    	gridView = (GridView) rootView.findViewById(R.id.gridView);
    	startButton = (Button) rootView.findViewById(R.id.btn_start_meeting);

    	contactManager = ContactManager.getInstance(mContext);
    	// The two type labels act as a radio pair: each click sets typeVideo and leaves exactly
    	// one label selected.
    	tvTypeAudio.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				typeVideo = false;
				tvTypeAudio.setSelected(true);
				tvTypeVideo.setSelected(false);
			}
		});
    	tvTypeVideo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				typeVideo = true;
				tvTypeAudio.setSelected(false);
				tvTypeVideo.setSelected(true);
			}
		});
    	
    	// Shows a type given through setTypeVideo before the view existed.
    	tvTypeAudio.setSelected(!typeVideo);
		tvTypeVideo.setSelected(typeVideo);
    	
    	MeetingMember self = getSelf();
    	
		// The adapter outlives the view, so when the view is rebuilt the existing members are kept
		// and only the host entry is recomputed.
		if (gridAdapter == null) {
			gridAdapter = new MeetingMemberChooseAdapter(mContext, self, this);
			// 初始化数据
			gridAdapter.addItems(initMembers);
			initMembers = null;
			// Keeps the header in step with the adapter: delete mode swaps the hint for the finish
			// button, and each deletion recounts the members.
			gridAdapter.setDeleteCallback(new MeetingMemberChooseAdapter.DeleteCallback() {

				@Override
				public void stateChange(boolean isDelete) {
					if (isDelete) {
						finishDeleteTextView.setVisibility(View.VISIBLE);
						tvDeleteHint.setVisibility(View.GONE);
					} else {
						finishDeleteTextView.setVisibility(View.GONE);
						tvDeleteHint.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onDelete() {
					// The count is the adapter's items plus one, so two remaining members display
					// 3; the same formula is used after setup and after a picker result.
					topTextView.setText(getString(R.string.meeting_choose_member, gridAdapter.getItems().size()+1));
				}
			});
		} else {
			gridAdapter.setHost(self);
		}
		gridView.setAdapter(gridAdapter);

		//初始化选择成员数量
        topTextView.setText(getString(R.string.meeting_choose_member, gridAdapter.getItems().size()+1));

		finishDeleteTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishDelete();
			}
		});
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startMeeting();
			}
		});
		
		
		// Registered on every view creation and unregistered in onDestroyView, so registration
		// follows the view's lifetime.
		initReceiver();
		
		isMultiVideo = sipContext.isSupportMultiScreen();
	}
	
	@Override
    public void onDestroyView() {

        // Unregisters before the view is torn down so later broadcasts no longer touch the
        // adapter.
        destroyReceiver();
        super.onDestroyView();
    }
	/**
	 * Reuses one receiver instance across view recreations. It acts only when the
	 * Extra_AbsEventArgs payload is an org-member event, rebuilding the host so a name that can
	 * now be found in the directory appears in the grid.
	 */
	protected void initReceiver() {
        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) return;

                    String action = intent.getAction();
                    ContactEventArgs contactEventArgs = intent.getParcelableExtra("Extra_AbsEventArgs");
                    if (contactEventArgs != null) {
						switch (contactEventArgs.getType()) {
							case ContactEventArgs.TYPE_ORG_MEMBER:
								{
									Log.d(TAG, "ContactChangeEventArgs:" + action);
                                	MeetingMember member = getSelf();
                                	gridAdapter.setHost(member);
                                	gridAdapter.notifyDataSetChanged();
                                	break;
								}
						}
                    }
                }
            };
        }

        // Both actions are listened for; the event type inside the extra, not the action, decides
        // whether anything happens.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("velvirio.cn.contact.ContactEventArgs.ACTION_RESET");
        intentFilter.addAction("velvirio.cn.contact.ContactEventArgs.ACTION_LOADED");
        mContext.registerReceiver(receiver, intentFilter);
    }
	
	protected void destroyReceiver() {
        if (receiver != null) {
            mContext.unregisterReceiver(receiver);
        }
    }
	
	/**
	 * Builds a new host entry on each call: user id from DataModel when a user bean exists, Public
	 * type and host flag. When an account exists it also gets the login tel and the name of the
	 * org member with that tel; with no match the name stays unset.
	 */
	private MeetingMember getSelf(){
		MeetingMember self = new MeetingMember();
    	if (DataModel.getInstance().getUserBean() != null && DataModel.getInstance().getUserBean() != null ) {
            self.setId(DataModel.getInstance().getUserBean().getUserId());
        }
        self.setMemberType(SipMeetingMemberType.Public);
        self.setHost(true);
        if (sipContext.getAccount() != null) {
        	String tel = sipContext.getLoginUser();
        	self.setTel(tel);
        	OrgMember member = contactManager.getOrgMemberByTel(tel);
        	if (member != null) {
        		self.setName(member.getMemName());
        	}
        	
        }
        return self;
	}
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only a successful picker return that carries data is handled; super runs in every case.
    	if (resultCode == Activity.RESULT_OK && requestCode == CODE_ADD_MEMBER){
    		if (data != null) {
    		     ArrayList<SelectMember> selectMember = data.getParcelableArrayListExtra(SelectMeetMemberActivity.EXTRA_ARGS_SELECT_MEMBERS);
    		     ArrayList<String> tels = data.getStringArrayListExtra(SelectMeetMemberActivity.EXTRA_ARGS_TELS);
    		     
    		     // The picker returns the whole selection, so items are replaced rather than
    		     // merged: directory members first, then typed numbers, each in the order
    		     // returned.
    		     gridAdapter.clearItems();
    		     
    		     if (selectMember != null) {
    		    	 for (SelectMember memberInfo : selectMember) {
    		    		 MeetingMember dataInfo = new MeetingMember(memberInfo);
        		    	 gridAdapter.insertItem(dataInfo);
        		     }
    		     }
    		     
    		     if (tels != null) {
    		    	for (String tel : tels) {
    		    		 MeetingMember dataInfo = new MeetingMember(tel);
    		    		 gridAdapter.insertItem(dataInfo);
    		     	} 
    		     }
    		     
    		     topTextView.setText(getString(R.string.meeting_choose_member, gridAdapter.getItems().size()+1));
    		     gridAdapter.notifyDataSetChanged();
    		}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void addMember() {
    	// Turns the current items back into picker input so it opens preselected. Public items are
    	// looked up by id in the org directory and Private ones as local contacts (id narrowed to
    	// int); an item whose lookup returns null is dropped. Dial items pass only their tel.
    	ArrayList<SelectMember> selectMember = new ArrayList<SelectMember>();
    	ArrayList<String> dialMembers = new ArrayList<String>();
    	for (MeetingMember dataInfo : gridAdapter.getItems()) {
    		if (dataInfo.getMemberType() == SipMeetingMemberType.Public) {
    			OrgMember memberObject = contactManager.getOrgMemberById(dataInfo.getId());
        		if (memberObject != null) {
        			selectMember.add(new SelectMember(memberObject, dataInfo.getTel()));
        		}
    		} else if (dataInfo.getMemberType() == SipMeetingMemberType.Private){
    			LocalContact localContact = contactManager.getLocalContactById((int)dataInfo.getId());
    			if (localContact != null) {
    				selectMember.add(new SelectMember(localContact, dataInfo.getTel()));
    			}
    		} else if (dataInfo.getMemberType() == SipMeetingMemberType.Dial) {
    			dialMembers.add(dataInfo.getTel());
    		}
    	}
    	Intent intent = new Intent(mContext, SelectMeetMemberActivity.class);
        // Extras are added only when non-empty, so the picker gets an absent extra rather than an
        // empty list.
        if (selectMember.size() > 0) {
        	intent.putParcelableArrayListExtra(SelectMeetMemberActivity.EXTRA_IN_SELECT_MEMBERS, selectMember);
        }
        if (dialMembers.size() > 0) {
        	intent.putStringArrayListExtra(SelectMeetMemberActivity.EXTRA_IN_TELS, dialMembers);
        }
    	startActivityForResult(intent, CODE_ADD_MEMBER);
    }
    
    private void startMeeting(){
    	
    	// With no items in the adapter a toast is shown and nothing starts.
    	if (gridAdapter.getItems().size()<1) {
    		ToastUtil.showToast(mContext, R.string.meeting_create_limit_toast);
    		return;
		}
		
    	// The meeting is launched only from the Runnable passed to checkUseSimNetMeeting; if
    	// mContext is not a BaseActivity nothing happens.
    	if (mContext instanceof BaseActivity) {
            ((BaseActivity) mContext).checkUseSimNetMeeting(sipContext, new Runnable() {
                @Override
                public void run() {
					String action = typeVideo? "video_call": "voice_call";
					// A copy of the items goes into the Intent, with the host sent separately as
					// extra_host.
					ArrayList<MeetingMember> dataInfos = new ArrayList<>();
					dataInfos.addAll(gridAdapter.getItems());
					
					Intent intent = new Intent(mContext, MeetingActivity.class);
					intent.setAction(action);
					intent.putExtra("extra_host", gridAdapter.getHost());
					intent.putExtra("extra_is_multi", isMultiVideo);
					intent.putParcelableArrayListExtra("extra_list", dataInfos);
					startActivity(intent);
					// Told after startActivity, so a hosting activity such as NewMeetingActivity
					// can close itself.
					if (onStartMeetingListener != null){
						onStartMeetingListener.onStartMeeting();
					}
                }
            });
        }
	}

	/**
	 * Leaves delete mode directly, setting the same views as the adapter's stateChange(false)
	 * callback.
	 */
	private void finishDelete() {
		gridAdapter.setShowDelete(false);
		finishDeleteTextView.setVisibility(View.GONE);
		tvDeleteHint.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Notified after the meeting screen has been started.
	 */
	public interface OnStartMeetingListener {
		void onStartMeeting();
    }
	
}
