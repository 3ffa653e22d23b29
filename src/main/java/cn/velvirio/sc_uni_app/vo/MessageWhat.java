/*
 * Distinct int message codes, 7 to 11, for changes to report members and timed checks during
 * recorder uploads.
 */
package cn.velvirio.sc_uni_app.vo;

public class MessageWhat {
	public static final int MSG_DELETE_DISP_MEM = 7;

	//移除报备成员
	public static final int MSG_DELETE_DISP_MEM_SELF = 8;

	//添加报备成员
	public static final int MSG_ADD_DISP_MEM = 9;

	//执法记录仪报备时，报备方检测上传成员是否处置
	public static final int MSG_CHECK_IF_HANDLE = 10;

	//执法记录仪上传图片时，如果为重要文件启动计时，超时后弹出是否为重要文件提醒
	public static final int MSG_CHECK_IMPORTANT_FILE = 11;


}
