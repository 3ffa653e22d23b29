/*
 * Builds Gson instances that handle java.util.Date through custom adapters. A Date is written as
 * its epoch milliseconds and read back by trying the millisecond parser and then the second parser
 * from DateUtils.
 */
package velvirio.cn.message.utils;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.Date;

import velvirio.cn.sc_base.DateUtils;

/**
 * 类描述：JSON序列化反序列化工具类
 */
public final class GsonUtils {
	/**
	 * Each call builds a new Gson instance with DateSerializer and DateDeserializer registered for
	 * Date.
	 */
	public static Gson create() {
	    return new GsonBuilder()
	    .setDateFormat("yyyy-MM-dd HH:mm:ss")
		.registerTypeAdapter(Date.class, new DateSerializer())
		.setDateFormat(DateFormat.LONG)
		.registerTypeAdapter(Date.class, new DateDeserializer())
		.setDateFormat(DateFormat.LONG)
		.create();
	}

	public static class DateSerializer implements JsonSerializer<Date> {
		public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
			// Writes the time in milliseconds as a JSON number, so a Date one second after the
			// epoch becomes 1000.
			return new JsonPrimitive(src.getTime());
		}
	}

	public static class DateDeserializer implements JsonDeserializer<Date> {
		public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			// getAsString accepts a JSON number as well as a string, so a millisecond value
			// written by DateSerializer arrives here as digit text.
			String timeString = json.getAsJsonPrimitive().getAsString();
			Date date = null;

			// An empty string, or text that neither parser accepts, gives a null Date instead of
			// an exception.
			if (!TextUtils.isEmpty(timeString)) {
				date = DateUtils.parserTimeMillisec(timeString);
				if (null == date) {
					date = DateUtils.parserTimeSecond(timeString);
				}
			}

			return date;
		}
	}

	/**
	 * Parses the same way as DateDeserializer but returns epoch milliseconds as a Long, or null
	 * when parsing fails. create() does not register it.
	 */
	public static class DateDeserializer2 implements JsonDeserializer<Long> {
		public Long deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
			String timeString = json.getAsJsonPrimitive().getAsString();
			Date date = null;

			if (!TextUtils.isEmpty(timeString)) {
				date = DateUtils.parserTimeMillisec(timeString);
				if (null == date) {
					date = DateUtils.parserTimeSecond(timeString);
				}
			}

			return date != null ? date.getTime() : null;
		}
	}
}
