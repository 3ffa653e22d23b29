/*
 * Turns a SipHistoryEvent into a row for the calls table and inserts it through the
 * SipContentProvider. Before inserting, it reads the newest stored row with the same display name
 * from the call history manager and derives a running_num from it, which groups consecutive
 * entries.
 */
package cn.jaldevel.sc_sip;

import android.content.ContentValues;
import android.database.Cursor;

import cn.jaldevel.sc_sip.storage.SipContentProvider;

public class SipHistoryService {

	private static final String TAG = SipHistoryService.class.getCanonicalName();	
	boolean enabled = true;
	private SipContext sipContext;
	
	public SipHistoryService(SipContext sipContex) {
		super();
		this.sipContext = sipContex;		
	}
	
	public void addEvent(SipHistoryEvent evt) {
		if(null == evt) {
			return;		
		}		
		if(false == enabled) {
			return;
		}
		
		ContentValues values = new ContentValues();
		if(null != evt.getMediaType()) {
			values.put("type", evt.getMediaType().toString());
		}
		if(null != evt.getStatus()) {
			values.put("status", evt.getStatus().toString());
		}
		
		if(null != evt.getRemoteParty()) {
			values.put("remote_id", evt.getRemoteParty());
			values.put("remote", evt.getDisplayName());
		}	
		
		values.put("start",evt.getStartTime());
		values.put("end",evt.getEndTime());
		// running_num starts at 0. That value is stored when no earlier row matches this display
		// name or when the lookup throws.
		values.put("running_num",0);

	    Cursor cursor = null;
    	try{
    		// Rows are sorted by start, newest first, so moveToFirst lands on the latest stored
    		// call with the same remote display name.
    		cursor = sipContext.getCallHistoryManager().query(null,"remote=?",new String[]{evt.getDisplayName()},"start DESC");
    		if(cursor.moveToFirst()){
    			String last = cursor.getString(cursor.getColumnIndex("remote"));
    	        long num = cursor.getLong(cursor.getColumnIndex("running_num"));
    	        
    	        String status = cursor.getString(cursor.getColumnIndex("status"));
    	        SipHistoryEvent.StatusType last_status = SipHistoryEvent.StatusType.Missed;
    	        try{
    	        	last_status = SipHistoryEvent.StatusType.valueOf(status);
    	        }catch(Exception e){
    	        	// unknown status is treated as Missed
    	        }
    	        
    	        // The number is kept when the previous and new statuses are both Missed, or when
    	        // neither is; a switch between missed and not missed raises it by one. Example:
    	        // the last row is Missed with running_num 3; a new Missed event stores 3, and a
    	        // new event with any other status stores 4.
    	        if(last.equals(evt.getDisplayName()) && 
    	        		((last_status == SipHistoryEvent.StatusType.Missed && evt.getStatus() == SipHistoryEvent.StatusType.Missed) ||
    	        				!(last_status == SipHistoryEvent.StatusType.Missed || evt.getStatus() == SipHistoryEvent.StatusType.Missed)))
    	        {
    	        	values.put("running_num", num);
    	        }else{
    	        	values.put("running_num",num+1);
    	        }

    		}
    	}catch(Exception e){
    		e.printStackTrace();
    	}finally{
    	    if (cursor != null) {
    	    	try{
    	            cursor.close();
    	    	}catch(Exception e){}
    	    }
    	}
		
		// The insert runs even when the lookup threw, using whatever running_num had been set by
		// then.
		sipContext.getSipContentProvider().insert(SipContentProvider.URI_CALLS, values);
	}
}
