/*
 * Classifies the status part of a SIP response start line (the text after the first space) by
 * regular expression. matchers returns false for null or empty input and otherwise requires the
 * whole string to match.
 */
package cn.jaldevel.sc_sip.sipsdp;

import android.text.TextUtils;

import java.util.regex.Pattern;

public enum SipResponseStatus {

    S1XX(Pattern.compile("^1\\d{2}[\\S\\s]*$")),
    /**
     * Only the exact text "200 OK" matches; any 200 line also matches S2XX, which allows trailing
     * text.
     */
    S200OK(Pattern.compile("^200 OK$")),
    S2XX(Pattern.compile("^2\\d{2}[\\S\\s]*$")),
    S3XX(Pattern.compile("^3\\d{2}[\\S\\s]*$")),
    S4XX(Pattern.compile("^4\\d{2}[\\S\\s]*$")),
    S5XX(Pattern.compile("^5\\d{2}[\\S\\s]*$")),
    S6XX(Pattern.compile("^6\\d{2}[\\S\\s]*$")),
    ;

    private Pattern pattern;

    SipResponseStatus(Pattern pattern) {
        this.pattern = pattern;
    }

    public boolean matchers(CharSequence charSequence) {
        return !TextUtils.isEmpty(charSequence) && pattern.matcher(charSequence).matches();
    }
}
