/*
 * Serializable record of one call-log entry: call status and media type, name, number, department,
 * start time, duration and count, plus a data-type tag that starts as DATA_TYPE_OTHER. The two
 * shorter constructors delegate to the full one.
 */
package cn.velvirio.sc_uni_app.vo;

import cn.jaldevel.sc_sip.SipCallMediaType;
import cn.jaldevel.sc_sip.SipCallStatusType;

import java.io.Serializable;
import java.util.Date;

public class CallItem implements Serializable {
	public static final int DATA_TYPE_GROUP = 1;
	public static final int DATA_TYPE_MEMBER = 2;
	public static final int DATA_TYPE_LOCAL = 3;
	public static final int DATA_TYPE_OTHER = 4;

	public SipCallStatusType type;
	public String name;
	public String tel;
	public Date time;
	public long duration;
	public int count;
	public SipCallMediaType mType;
	public int dataType = DATA_TYPE_OTHER;
	public String department;
	public long runningNum ;
	public String area = "";

	public CallItem(SipCallStatusType type, String name, String tel, String department,
			Date time, long duration, int count, SipCallMediaType mType) {
		super();
		this.type = type;
		this.name = name;
		this.tel = tel;
		this.department = department;
		this.time = time;
		this.duration = duration;
		this.count = count;
		this.mType = mType;
	}

    public CallItem(SipCallStatusType type, String name, String department,
                    int count, SipCallMediaType mType) {
        // This form has no number, stamps the current time and marks the duration as -1.
        this(type, name, null, department, new Date(), -1, count, mType);
    }

	public CallItem(SipCallStatusType type, String name, String tel, String department,
			long startTime, long endTime, int count, SipCallMediaType mType) {
		// Duration is endTime minus startTime in the unit of the timestamps given, e.g. 1000 and
		// 61000 give 60000.
		this(type, name, tel, department, new Date(startTime), endTime - startTime, count, mType);
	}
}
