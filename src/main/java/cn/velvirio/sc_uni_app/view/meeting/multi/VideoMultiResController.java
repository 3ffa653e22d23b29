/*
 * Maps meeting members onto a pool of on-screen video views and onto decoder socket numbers from
 * the sip context's VideoMultiManager. A view counts as free while it holds no member; a remote
 * member takes a free view plus a free socket, and membBindMap, keyed by telephone number, records
 * that binding so it can be zoomed, found by socket or released. The local user never gets a
 * socket: its view is fed by the local texture through updateLocationTextureView. Binding and
 * releasing are queued through the manager's handleRun, while zooming, refreshing and the lookups
 * run directly on the caller's thread.
 */
package cn.velvirio.sc_uni_app.view.meeting.multi;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.TextureView;

import cn.velvirio.sc_uni_app.vo.meeting.MeetingMember;
import cn.velvirio.sc_uni_app.widget.MeetingVideoMutilScreen;
import cn.jaldevel.sc_sip.SipContext;
import cn.jaldevel.sc_sip.VideoMultiManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import velvirio.cn.sc_base.log.SCLog;

public class VideoMultiResController {
    private static final String TAG = "VideoMultiResController";
    /**
     * Replaced wholesale by setAllMembers; nothing else in this class reads it.
     */
    private List<MeetingMember> allMembers = new ArrayList<MeetingMember>();
    /**
     * The view pool; order matters because getFreeScreenView hands out the first free view.
     */
    private List<MeetingVideoMutilScreen> showScreens = new ArrayList<MeetingVideoMutilScreen>();

    /**
     * One binding per telephone number; a second put for the same number replaces the first.
     */
    private Map<String, BindData> membBindMap = new HashMap<String, BindData>();

    private int pageSize;
    private int curPageIndex;
    private SipContext sipContext;
    private Handler mainHandler;
    public VideoMultiResController(SipContext sipContext) {
        this.sipContext = sipContext;
        mainHandler = new Handler(Looper.getMainLooper());

    }

    public List<MeetingMember> getAllMembers() {
        return allMembers;
    }

    /**
     * Stores the caller's list reference, so later changes by the caller are visible here.
     */
    public void setAllMembers(List<MeetingMember> allMembers) {
        this.allMembers = allMembers;
    }

    public List<MeetingVideoMutilScreen> getShowScreens() {
        return showScreens;
    }

    /**
     * Must be set before any binding, since an empty pool makes every free-view lookup return
     * null.
     */
    public void setShowScreens(List<MeetingVideoMutilScreen> showScreens) {
        this.showScreens = showScreens;
    }

    /**
     * 缩小成员视图
     *
     * @param meetingMember
     * @param smallScreen
     */
    public void showSmallScreen(MeetingMember meetingMember, MeetingVideoMutilScreen smallScreen) {
        String myTel = sipContext.getLoginUser();
        if (TextUtils.isEmpty(myTel)) {
            SCLog.e(TAG, "myTel isEmpty return ");
            return;
        }

        VideoMultiManager videoMultiManager = sipContext.getVideoMultiManager();
        // Cleared before the checks, so even an early return leaves the zoom view without a
        // member.
        smallScreen.setMeetingMember(null);
        if (meetingMember.getTel().equals(myTel)) {
            MeetingVideoMutilScreen mySelfScreen = getScreenViewByMemb(meetingMember);
            if (mySelfScreen == null) {
                SCLog.e(TAG, "showSmallScreen my self screen==null return");
                return;
            }
            // Without a grid view for the local user nothing is moved and the zoom view stays
            // blank.
            videoMultiManager.updateLocationTextureView(mySelfScreen.getTtvVideo());
        } else {
            // No binding means the member left or has no stream, so nothing can be moved back.
            BindData bindData = membBindMap.get(meetingMember.getTel());
            if (bindData == null) {
                SCLog.e(TAG, "用户离场或视频流不存在 无法进行放大操作");
                return;
            }

            TextureView fullTextureView = bindData.getScreen().getTtvVideo();
            int socketNum = bindData.getSocketNum();

            //回退操作
            videoMultiManager.changeTextureViewToFull(false, smallScreen.getTtvVideo(), socketNum, fullTextureView);
        }
    }

    /**
     * 放大成员视图
     *
     * @param meetingMember
     * @param fullScreen
     */
    public void showFullScreen(MeetingMember meetingMember, MeetingVideoMutilScreen fullScreen) {
        String myTel = sipContext.getLoginUser();
        if (TextUtils.isEmpty(myTel)) {
            SCLog.e(TAG, "myTel isEmpty return ");
            return;
        }

        fullScreen.setMeetingMember(meetingMember);
        VideoMultiManager videoMultiManager = sipContext.getVideoMultiManager();
        if (meetingMember.getTel().equals(myTel)) {
            // The local user needs no socket; the local texture is simply pointed at the zoom
            // view.
            videoMultiManager.updateLocationTextureView(fullScreen.getTtvVideo());
        } else {
            BindData bindData = membBindMap.get(meetingMember.getTel());
            if (bindData == null) {
                SCLog.e(TAG, "用户离场或视频流不存在 无法进行放大操作");
                return;
            }

            TextureView fullTextureView = bindData.getScreen().getTtvVideo();
            int socketNum = bindData.getSocketNum();

            //正常的放大操作
            videoMultiManager.changeTextureViewToFull(true, fullScreen.getTtvVideo(), socketNum, fullTextureView);
        }
    }


    /**
     * 这里一个本地的流，指定就可以了
     */
    public void bindMySelfVideo(final MeetingMember myMeetingMember) {
        sipContext.getVideoMultiManager().handleRun(new Runnable() {
            @Override
            public void run() {
                VideoMultiManager videoMultiManager = sipContext.getVideoMultiManager();
                // The manager is fetched again inside the queued task and checked for null there.
                if (videoMultiManager == null) {
                    SCLog.e(TAG, "videoMultiManager==null");
                    return;
                }

                MeetingVideoMutilScreen mySelfScreen = getScreenViewByMemb(myMeetingMember);
                if (mySelfScreen != null) {
                    SCLog.e(TAG, "showPageByIndex my self screen!=null return");
                    return;
                }

                final MeetingVideoMutilScreen freeScreen = getFreeScreenView();

                if (freeScreen == null) {
                    SCLog.e(TAG, "freeScreen==null return 没有空余的视图View");
                    return;
                }

                freeScreen.setMeetingMember(myMeetingMember);
                freeScreen.setFlCoverVisible(false);

                videoMultiManager.updateLocationTextureView(freeScreen.getTtvVideo());
            }
       }, 5);
    }


    /**
     * 解绑自己的流
     */
    public void releaseMySelfVideo(final MeetingMember myMember) {
        sipContext.getVideoMultiManager().handleRun(new Runnable() {
            @Override
            public void run() {
                VideoMultiManager videoMultiManager = sipContext.getVideoMultiManager();
                if (videoMultiManager == null) {
                    SCLog.e(TAG, "videoMultiManager==null");
                    return;
                }

                MeetingVideoMutilScreen mySelfScreen = getScreenViewByMemb(myMember);
                if (mySelfScreen != null) {
                    mySelfScreen.setMeetingMember(null);
                    videoMultiManager.updateLocationTextureView(null);
                }
            }
        }, 5);
    }

    //meetingMember 服务端的流
    public void bindAndOpenVideo(final MeetingMember meetingMember) {
        sipContext.getVideoMultiManager().handleRun(new Runnable() {
            @Override
            public void run() {
                bindAndOpenVideoExeInHandler(meetingMember);
            }
        }, 5);
    }

    /**
     * Skips null members, an empty login, the local user and members already on a view; otherwise
     * takes a socket and a free view, sets the member, starts a decoder on that view, requests the
     * remote stream and records the binding. The isHost logs only trace how far a host member got.
     */
    private void bindAndOpenVideoExeInHandler(final MeetingMember meetingMember) {
        if (meetingMember == null) {
            SCLog.e(TAG, "meetingMember==null return");
            return;
        }
        if (meetingMember.isHost()) {
            Log.i(TAG, "MeetingMember isHost 222 name=" + meetingMember.getName());
        }

        String myTel = sipContext.getLoginUser();
        if (TextUtils.isEmpty(myTel)) {
            SCLog.e(TAG, "myTel bindAndOpenVideo isEmpty return ");
            return;
        }

        if (meetingMember.isHost()) {
            Log.i(TAG, "MeetingMember isHost 333 name=" + meetingMember.getName());
        }

        if (meetingMember.getTel().equals(myTel)) {
            SCLog.i(TAG, " " + meetingMember.getTel() + " 是当前用户，本地编码渲染");
            return;
        }

        if (meetingMember.isHost()) {
            Log.i(TAG, "MeetingMember isHost 444 name=" + meetingMember.getName());
        }

        MeetingVideoMutilScreen meetingScreen = getScreenViewByMemb(meetingMember);
        if(meetingScreen != null){
            SCLog.e(TAG, meetingMember.getTel()+","+meetingMember.getName() + " 已经绑定过了 return");
            return;
        }

        if (meetingMember.isHost()) {
            Log.i(TAG, "MeetingMember isHost 555 name=" + meetingMember.getName());
        }

        VideoMultiManager videoMultiManager = sipContext.getVideoMultiManager();

        // A socket is taken before the free-view check, so with no free view the method returns
        // after this call and records nothing.
        final int socketNum = videoMultiManager.getFreeSocketNum();
        Log.i(TAG, "Meetxxx getFreeSocketNum =" + socketNum);

        final MeetingVideoMutilScreen freeScreen = getFreeScreenView();


        if (meetingMember.isHost()) {
            Log.i(TAG, "MeetingMember isHost 666 name=" + meetingMember.getName());
        }

        if (freeScreen == null) {
            SCLog.e(TAG, "freeScreen==null return 没有空余的视图View");
            return;
        }

        if (meetingMember.isHost()) {
            Log.i(TAG, "MeetingMember isHost 777 name=" + meetingMember.getName());
        }


        // Setting the member first takes the view out of getFreeScreenView's results and lets
        // getScreenViewByMemb find it.
        freeScreen.setMeetingMember(meetingMember);
        videoMultiManager.initTextureDecoder(freeScreen.getTtvVideo(), socketNum);
        if (meetingMember.isHost()) {
            Log.i(TAG, "MeetingMember isHost 888 name=" + meetingMember.getName());
        }

        videoMultiManager.requrstOpenVideo(socketNum, meetingMember.getTel());

        BindData bindData = new BindData(socketNum, meetingMember, freeScreen);
        // Written last, so a member appears in the map only after its decoder was set up and its
        // stream requested.
        membBindMap.put(meetingMember.getTel(), bindData);

        if (meetingMember.isHost()) {
            Log.i(TAG, "MeetingMember isHost 999 name=" + meetingMember.getName());
        }
    }

    /**
     * For example, with four views where the first and third hold members, the second is returned;
     * null when every view is occupied.
     */
    public MeetingVideoMutilScreen getFreeScreenView() {
        for (MeetingVideoMutilScreen screenView : showScreens) {
            if(screenView.getMeetingMember() == null){
                return screenView;
            }
        }
        return null;
    }

    /**
     * Matches by tel rather than by object, so a fresh MeetingMember with the same number finds
     * the existing view.
     */
    public MeetingVideoMutilScreen getScreenViewByMemb(MeetingMember member) {
        if(member == null){
            return null;
        }

        for (MeetingVideoMutilScreen screenView : showScreens) {
            if (screenView.getMeetingMember() != null && member.getTel().equals(screenView.getMeetingMember().getTel())) {
                return screenView;
            }
        }
        return null;
    }

    public MeetingVideoMutilScreen getScreenViewByTel(String tel) {
        for (MeetingVideoMutilScreen screenView : showScreens) {
            if (screenView.getMeetingMember() != null && tel.equals(screenView.getMeetingMember().getTel())) {
                return screenView;
            }
        }
        return null;
    }

    /**
     * Linear scan over the live bindings; released bindings are removed, so their zeroed socket
     * numbers do not linger here.
     */
    public BindData getBindDataByNum(int socketNum) {
        for (BindData bindData : membBindMap.values()) {
            if (bindData.getSocketNum() == socketNum) {
                return bindData;
            }
        }
        return null;
    }

    public MeetingVideoMutilScreen getScreenViewByNum(int socketNum) {
        for (BindData bindData : membBindMap.values()) {
            if (bindData.getSocketNum() == socketNum) {
                return bindData.getScreen();
            }
        }
        return null;
    }

    /**
     * 强制刷新数据
     */
    public void refreshMultiSceenViews(MeetingMember myMeetingMember, List<MeetingMember> meetingMembers) {
        MeetingVideoMutilScreen mySelfScreen = getScreenViewByMemb(myMeetingMember);
        if(mySelfScreen != null){
            mySelfScreen.setMeetingMember(myMeetingMember);
        }

        for (int i = 0; i < meetingMembers.size(); i++) {
            MeetingMember meetingMember = meetingMembers.get(i);
            MeetingVideoMutilScreen meetingScreen = getScreenViewByMemb(meetingMember);
            if(meetingScreen != null){
                meetingScreen.setMeetingMember(meetingMember);
            }
        }
    }


    public void releaseBindAction(final MeetingMember meetingMember) {
        sipContext.getVideoMultiManager().handleRun(new Runnable() {
            @Override
            public void run() {
                releaseBindActionExeInHandler(meetingMember);
            }
        }, 5);
    }

    /**
     * Ignores the local user; for a bound remote member it requests the stream closed, frees the
     * view, blanks the binding, releases the decoder and clears the reopen count for its socket.
     * The map entry is removed whether or not a binding existed.
     */
    public void releaseBindActionExeInHandler(MeetingMember meetingMember) {
        String myTel = sipContext.getLoginUser();
        if (TextUtils.isEmpty(myTel)) {
            SCLog.e(TAG, "myTel releaseBindAction isEmpty return ");
            return;
        }

        if (meetingMember.getTel().equals(myTel)) {
            SCLog.i(TAG, " " + meetingMember.getTel() + " 是当前用户，本地编码渲染，不需要服务端的视频流");
            return;
        }

        // Stays 0 when there was no binding; it is then only logged.
        int socketNum = 0;

        BindData bindData = membBindMap.get(meetingMember.getTel());
        if (bindData != null) {
            closeVideo(meetingMember);
            // Must be read before setSocketNum(0) below, or the decoder release would be asked for
            // socket 0.
            socketNum = bindData.getSocketNum();
            MeetingVideoMutilScreen screen = bindData.getScreen();
            if (screen != null) {
                Log.d(TAG, "Meetxxx releaseBindAction 222");
                screen.setMeetingMember(null);
            }
            Log.d(TAG, "Meetxxx releaseBindAction 333");
            bindData.setMember(null);
            bindData.setScreen(null);
            bindData.setSocketNum(0);

            boolean resetDecoder = sipContext.getVideoMultiManager().releaseDecoder(socketNum);
            sipContext.getVideoMultiManager().clearReOpenVideoCount(socketNum);

            Log.d(TAG, "Meetxxx releaseBindAction 555 resetDecoder=" + resetDecoder);
        }
        membBindMap.remove(meetingMember.getTel());
        Log.d(TAG, "Meetxxx releaseBindAction 444 socketNum=" + socketNum);
    }

    /**
     * Asks the manager to close the member's stream by telephone number; a null member or context
     * does nothing.
     */
    private void closeVideo(MeetingMember meetingMember) {
        if (meetingMember == null || sipContext == null) {
            return;
        }
        Log.d(TAG, "Meetxxx releaseBindAction 111");
        sipContext.getVideoMultiManager().requrstCloseVideo(meetingMember.getTel());
    }


    /**
     * One remote member's binding: its socket, the member and the view it is drawn in. The fields
     * are mutable so a release can blank the record before it leaves the map.
     */
    public static class BindData {
        private int socketNum;
        private MeetingMember member;
        private MeetingVideoMutilScreen screen;

        public BindData(int socketNum, MeetingMember member, MeetingVideoMutilScreen screen) {
            this.socketNum = socketNum;
            this.member = member;
            this.screen = screen;
        }

        public int getSocketNum() {
            return socketNum;
        }

        public void setSocketNum(int socketNum) {
            this.socketNum = socketNum;
        }

        public MeetingMember getMember() {
            return member;
        }

        public void setMember(MeetingMember member) {
            this.member = member;
        }

        public MeetingVideoMutilScreen getScreen() {
            return screen;
        }

        public void setScreen(MeetingVideoMutilScreen screen) {
            this.screen = screen;
        }
    }
}
