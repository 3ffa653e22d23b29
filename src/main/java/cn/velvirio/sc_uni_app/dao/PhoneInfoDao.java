/*
 * Reads phone number location records from the TBL_PHONEINFO table, mapping each row's eight
 * columns into a PhoneInfo. findFirst takes the first seven characters of a number, matches them
 * against phone_header with a bound parameter, orders matches by _id and returns the first. The
 * two readEntity overrides give the base class the column-to-field mapping, by offset from a start
 * column.
 */
package cn.velvirio.sc_uni_app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import velvirio.cn.message.utils.FileUtils;
import cn.velvirio.sc_uni_app.vo.BaseDao;
import cn.velvirio.sc_uni_app.vo.PhoneInfo;

import java.util.List;

/**
 * 手机归属信息PhoneInfoDao
 */
public class PhoneInfoDao extends BaseDao<PhoneInfo, Long> {
    /**
     * 构造方法
     *
     * @param db 数据连接
     */
    public PhoneInfoDao(SQLiteDatabase db) {
        // Column order matters: both readEntity methods read by offset in this order, so _id is at
        // start, phone_header at start + 3 and postcode at start + 7 ("provance" is the table's
        // own spelling).
        super(db, "TBL_PHONEINFO", new String[]{"_id", "prefix",
                "mobile_type", "phone_header", "provance", "city",
                "area_code", "postcode"});
    }


    /**
     * 通过电话号码查询
     *
     * @param phoneNumber 电话号码
     * @return PhoneInfo对象
     */
    public PhoneInfo findFirst(String phoneNumber) {
        // The input must have at least seven characters, or substring throws
        // StringIndexOutOfBoundsException; a null number throws NullPointerException.
        // "13800138000" becomes "1380013". A prefix such as "+86" is not stripped, so
        // "+8613800138000" gives "+861380".
        String phoneGrep = phoneNumber.substring(0, 7);

        StringBuilder sql = new StringBuilder(createSqlSelect());
        // Appends WHERE T."phone_header" = ? ORDER BY T."_id" ASC; the T alias must match the one
        // in the statement createSqlSelect returns.
        sql.append(" WHERE T.\"").append("phone_header").append("\" = ")
                .append("?").append(" ORDER BY T.\"").append("_id")
                .append("\" ASC");

        Cursor cursor = null;
        try {
            // The prefix is bound as a parameter rather than spliced into the SQL text.
            cursor = db.rawQuery(sql.toString(), new String[]{phoneGrep});

            // When several rows share a header, the ascending _id order makes the lowest id the
            // one returned.
            List<PhoneInfo> entities = loadAllAndCloseCursor(cursor);
            if (entities == null || entities.size() < 1) {
                return null;
            }

            return entities.get(0);
        } finally {
            // Runs on every exit path, including when rawQuery throws and cursor is still null.
            FileUtils.closeIO(cursor);
        }
    }

    /**
     * 创建Entity对象
     *
     * @param cursor 数据库指针
     * @param start  开始记录的位置
     * @return Entity对象
     */
    @Override
    protected PhoneInfo readEntity(Cursor cursor, int start) {
        // A NULL _id becomes a null id; the other columns are read as strings and keep NULL as
        // null.
        return new PhoneInfo(
                cursor.isNull(start) ? null : cursor.getInt(start),
                cursor.getString(start + 1),
                cursor.getString(start + 2),
                cursor.getString(start + 3),
                cursor.getString(start + 4),
                cursor.getString(start + 5),
                cursor.getString(start + 6),
                cursor.getString(start + 7)
        );
    }

    /**
     * 设置Entity对象信息
     *
     * @param cursor 数据库指针
     * @param entity 需要设置信息的对象
     * @param start  开始设置的位置
     */
    @Override
    protected void readEntity(Cursor cursor, PhoneInfo entity, int start) {
        // Must stay in step with the constructor-based readEntity above: same offsets, same
        // fields.
        entity.setId(cursor.isNull(start) ? null : cursor.getInt(start));
        entity.setPrefix(cursor.getString(start + 1));
        entity.setMobileType(cursor.getString(start + 2));
        entity.setPhoneHeader(cursor.getString(start + 3));
        entity.setProvince(cursor.getString(start + 4));
        entity.setCity(cursor.getString(start + 5));
        entity.setAreaCode(cursor.getString(start + 6));
        entity.setPostCode(cursor.getString(start + 7));
    }
}
