/*
 * Shared strings for sync messages. FL_ constants are field keys, OT_ constants are operation
 * values and DT_ constants are data-type values.
 */
package cn.jaldevel.sc_sip.io;

public  interface SyncConstants {
    public final static String FL_OP_TYPE = "op_type";
    public final static String FL_DATA_TYPE = "data_type";
    public final static String FL_DATA_CONTENT = "data_content";
    public final static String FL_DATA_ID = "data_id";

    // op type
    public final static String OT_ADD = "add";
    public final static String OT_MOD = "edit";
    public final static String OT_DEL = "delete";

    // data type
    public final static String DT_DEPT = "org_dept";
    public final static String DT_EMPT = "org_member";
    public final static String DT_GROUP = "disp_group";
    public final static String DT_MEMBER = "disp_member";


}
