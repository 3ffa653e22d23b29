/*
 * Shows a full-width bottom sheet for one meeting member, with the member's name and recall,
 * move-out, audience and along items, and passes taps to a MemberControlListener. showPopupWindow
 * resets the items through initView and stores the member. setView then hides or relabels items
 * for the member's state, and the sheet is shown at the bottom of the parent's window. Every tap
 * dismisses the sheet first.
 */
package cn.velvirio.sc_uni_app.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.velvirio.sc_uni_app.R;
import cn.velvirio.sc_uni_app.vo.meeting.MeetingMember;

public class MeetingMemberPopupWindow extends PopupWindow{
    private Context context;
    private View rootView;
    protected TextView nameTextView;
    protected TextView recallTextView,callOtherTextView;
    protected TextView moveOutTextView;
    protected TextView audienceTextView;
    protected TextView alongTextView;
    protected TextView cancelTextView;

    private MeetingMember member;
    private MemberControlListener memberControlListener;

    /**
     * Width matches the parent and height wraps the layout. The background drawable, together with
     * focusable and outside-touchable, lets outside taps and the back key dismiss the sheet.
     */
    public MeetingMemberPopupWindow(Context context) {
        super(null, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.popupwindow_meeting_member, null);
        setContentView(rootView);

        nameTextView = (TextView) rootView.findViewById(R.id.tv_name);
        recallTextView = (TextView) rootView.findViewById(R.id.tv_recall);
        callOtherTextView = (TextView)rootView.findViewById(R.id.tv_call_other);
        moveOutTextView = (TextView) rootView.findViewById(R.id.tv_move_out);
        audienceTextView = (TextView) rootView.findViewById(R.id.tv_audience);
        alongTextView = (TextView) rootView.findViewById(R.id.tv_along);
        cancelTextView = (TextView) rootView.findViewById(R.id.tv_cancel);

        setAnimationStyle(R.style.PopupWindowAnimationFade_bottom);
        setBackgroundDrawable(new ColorDrawable(0xB0000000));
        setFocusable(true);
        setOutsideTouchable(true);

        initView();
    }

    /**
     * Re-attaches the handlers and restores the default visibility and labels on every show, so
     * hidden items and cancel labels from the previous member do not carry over. The call-other
     * item always stays hidden.
     */
    private void initView() {
        // Tapping the sheet's root area outside the items only dismisses it.
        rootView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                if (member == null || memberControlListener == null) {

                }
            }
        });
        recallTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                if (member != null && memberControlListener != null) {
                    memberControlListener.onClickRecall(member);
                }
            }
        });
        // The call-other and cancel items only dismiss the sheet; no listener method is called.
        callOtherTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                if (member != null && memberControlListener != null) {
                }
            }
        });
        moveOutTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                if (member != null && memberControlListener != null) {
                    memberControlListener.onClickLeave(member);
                }
            }
        });
        audienceTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                if (member != null && memberControlListener != null) {
                    memberControlListener.onClickAudience(member);
                }
            }
        });
        alongTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                if (member != null && memberControlListener != null) {
                    memberControlListener.onClickAlong(member);
                }
            }
        });
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
                if (member != null && memberControlListener != null) {

                }
            }
        });

        recallTextView.setVisibility(View.VISIBLE);
        callOtherTextView.setVisibility(View.GONE);
        moveOutTextView.setVisibility(View.VISIBLE);
        audienceTextView.setVisibility(View.VISIBLE);
        alongTextView.setVisibility(View.VISIBLE);
        audienceTextView.setText(R.string.meeting_state_audience);
        alongTextView.setText(R.string.meeting_state_along);
    }

    /**
     * member must be non-null, because setView reads its name without a check.
     */
    public void showPopupWindow(View parent, MeetingMember member) {
        initView();
        this.member = member;
        setView();
        showAtLocation(parent, Gravity.BOTTOM, 0, 0);
    }

    /**
     * A member with isLeave, isCallstFail or isCallstRing loses the audience and along items, and
     * an isCallstRing member also loses recall, which leaves move-out. Any other member loses
     * recall and sees cancel labels for audience or along when those flags are set.
     */
    private void setView() {
        nameTextView.setText(member.getName());
        if (member.isLeave() || member.isCallstFail() || member.isCallstRing()) {
            audienceTextView.setVisibility(View.GONE);
            alongTextView.setVisibility(View.GONE);
            if (member.isCallstRing()) {
                recallTextView.setVisibility(View.GONE);
            }
        } else {
            recallTextView.setVisibility(View.GONE);
            if (member.isAudience()) {
                audienceTextView.setText(R.string.meeting_state_audience_cancel);
            }
            if (member.isAlong()) {
                alongTextView.setText(R.string.meeting_state_along_cancel);
            }
        }
    }

    public void setMemberControlListener(MemberControlListener memberControlListener) {
        this.memberControlListener = memberControlListener;
    }

    /**
     * Each method is called with the shown member; onClickLeave comes from the move-out item.
     */
    public interface MemberControlListener {
        void onClickRecall(MeetingMember member);
        void onClickAudience(MeetingMember member);
        void onClickAlong(MeetingMember member);
        void onClickLeave(MeetingMember member);
    }
}
