package velvirio.sc_video.model;

/**
 * Kind of push being sent.
 */
public enum PushType
{
    VIDEO,//视频推送
    MEETING//会议推送
}
