/*
 * Checks DateUtils parsing and formatting: millisecond strings keep their milliseconds, input in
 * the wrong precision or a bare epoch number parses to null, and dayBegin moves a time to midnight
 * of its day.
 */
package velvirio.cn.sc_base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;

public class DateUtilsTest {

    @Test
    public void serverTimesParseInEitherPrecisionAndBadInputGivesNull() {
        Date millis = DateUtils.parserTimeMillisec("2024-03-05 10:20:30.456");
        assertEquals(456, millis.getTime() % 1000);
        assertNull(DateUtils.parserTimeMillisec("2024-03-05 10:20:30"));
        Date seconds = DateUtils.parserTimeSecond("2024-03-05 10:20:30");
        assertEquals("2024-03-05 10:20:30", DateUtils.formatTimeSecond(seconds));
        // dayBegin keeps 2024-03-05 and zeroes hours, minutes and seconds.
        assertEquals("2024-03-05 00:00:00", DateUtils.formatTimeSecond(DateUtils.dayBegin(millis)));
        assertNull(DateUtils.parserTimeSecond("1709605230000"));
    }
}
