/*
 * An EditText that treats every ForegroundColorSpan as a single mention that the user cannot edit
 * from inside. setMemInfo registers a mention in showMap through setSendInfo, which maps the
 * display text "@name " to a send format, and then inserts it as a red span with insertMention.
 * onTextChanged rebuilds mRangeArrayList from the spans after every edit. onSelectionChanged moves
 * the cursor or widens a selection so that it never ends inside a mention. HackInputConnection
 * turns deleting a mention into two steps: the first delete selects it and the second removes it.
 * getSendMsg swaps each mention's display text for its send format.
 */
package cn.velvirio.sc_uni_app.widget;

import android.content.Context;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MentionEditText extends ClearEditText {

    public static final String TAG = MentionEditText
            .class.getCanonicalName();

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
       // Wraps the keyboard's connection so that soft-keyboard deletes pass through the mention
       // logic below; mutable is true, as the wrapper passes it on.
       return new HackInputConnection(super.onCreateInputConnection(outAttrs), true,this);
    }

    private class HackInputConnection extends InputConnectionWrapper {

        private EditText editText;

        HackInputConnection(InputConnection target, boolean mutable, MentionEditText editText) {
            super(target, mutable);
            this.editText = editText;
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only DEL key-down is intercepted; the key-up and all other keys pass straight
            // through.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                int selectionStart = editText.getSelectionStart();
                int selectionEnd = editText.getSelectionEnd();
                Log.i(TAG, "sendKeyEvent  selection: start=" + selectionStart +
                        ", end=" + selectionEnd);
                // Takes the first mention whose range covers the whole selection. For a mention at
                // [3,9) with the cursor at 9, contains(9,9) is true.
                Range range = getRangeOfClosestMentionString(selectionStart, selectionEnd);
                if (range == null) {
                    mIsSelected = false;
                    return super.sendKeyEvent(event);
                }
                // The second delete, or a delete with the cursor at the mention start, falls
                // through to the normal delete; only the second delete drops the map entry.
                if (mIsSelected || selectionStart == range.from) {
                    mIsSelected = false;
                    for (Range range1 : mRangeArrayList) {
                        // Needs from >= selectionEnd and from < selectionStart, so it matches
                        // only a mention selected backwards from its end.
                        if (range1.from >= selectionEnd && (range1.from) < selectionStart) {
                            String mention = editText.getText().toString().substring(range1.from, range1.to);
                            showMap.remove(mention);
                        }
                    }
                    return super.sendKeyEvent(event);
                }
                // First delete at the end of a mention selects it backwards and deletes nothing.
                // With [3,9) and the cursor at 9, this calls setSelection(9,3). The next delete
                // reads start 9 and end 3, matches the same range, drops "@name " from showMap and
                // deletes the selection.
                mIsSelected = true;
                // Remembered so that onSelectionChanged ignores the selection change this call is
                // about to cause.
                mLastSelectedRange = range;
                setSelection(range.to, range.from);
                return true;
            }
            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // Some keyboards delete one character with deleteSurroundingText(1,0). That call is
            // turned into DEL down and up, so it follows the same mention rules. Because of &&,
            // the up event is not sent if the down event returns false.
            if (beforeLength == 1 && afterLength == 0) {
                return sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) &&
                        sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
            }
            return super.deleteSurroundingText(beforeLength, afterLength);
        }

    }


    /**
     * Ranges of all current ForegroundColorSpans in text order from getSpans; they are rebuilt on
     * every text change and never edited directly.
     */
    private List<Range> mRangeArrayList = new ArrayList<>();
    Map<String, String> showMap = new HashMap<>();

    /**
     * True between the first delete, which selected a mention, and the second, which removes it.
     */
    private boolean mIsSelected;
    private Range mLastSelectedRange;

    public MentionEditText(Context context) {
        super(context);
    }

    public MentionEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public MentionEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }

    private Range getRangeOfClosestMentionString(int s, int e) {
        // TextView can call back during the super constructor, before field initializers have run,
        // so the list can still be null then.
        if (mRangeArrayList == null) return null;
        for (Range range : mRangeArrayList) {
            if (range.contains(s, e)) {
                return range;
            }
        }
        return null;
    }

    /**
     * Finds a mention with either selection end strictly inside it; a cursor sitting exactly on a
     * boundary does not match.
     */
    private Range getRangeOfNearbyMentionString(int s, int e) {
        if (mRangeArrayList == null) return null;
        for (Range range : mRangeArrayList) {
            if (range.isWrappedBy(s, e)) {
                return range;
            }
        }
        return null;
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (mRangeArrayList != null) {
            mRangeArrayList.clear();
        }
        Editable spannableText = getText();
        int len = spannableText.length();
        // Any ForegroundColorSpan counts as a mention, including ones that did not come from
        // insertMention.
        ForegroundColorSpan[] spans = spannableText.getSpans(0, len, ForegroundColorSpan.class);
        for (ForegroundColorSpan span : spans) {
            int startIndex = spannableText.getSpanStart(span);
            int endIndex = spannableText.getSpanEnd(span);
            mRangeArrayList.add(new Range(startIndex, endIndex));
        }
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        // Skips the selection that the delete handler just set; isEqual accepts the pair in either
        // order.
        if (mLastSelectedRange != null && mLastSelectedRange.isEqual(selStart, selEnd)) return;
        Range range = getRangeOfClosestMentionString(selStart, selEnd);
        // A selection that ends exactly at a mention's end cancels the pending second delete.
        if (range != null && range.to == selEnd) {
            mIsSelected = false;
        }
        range = getRangeOfNearbyMentionString(selStart, selEnd);
        if (range == null) return;
        if (selStart == selEnd) {
            // Moves the cursor to the nearer end of the mention. With [3,9), cursor 5 gives
            // 5-3-4=-2, so it goes to 3; cursor 6 gives 0, so it goes to 9.
            setSelection(range.getAnchorPosition(selStart));
        } else {
            // Widens the selection to cover the whole mention. With [3,9) and selection (5,12),
            // selEnd is past 9, and selStart 5 is greater than 3, so it becomes (3,12). Each
            // setSelection runs this method again with the new bounds.
            if (selEnd < range.to) {
                setSelection(selStart, range.to);
            }

            if (selStart > range.from) {
                setSelection(range.from, selEnd);
            }
        }

    }


    private class Range {
        int from;
        int to;

        Range(int from, int to) {
            this.from = from;
            this.to = to;
        }

        /**
         * True when either given end lies strictly between from and to.
         */
        boolean isWrappedBy(int from, int to) {
            return ((from > this.from && from < this.to) || to > this.from && to < this.to);
        }

        boolean contains(int start, int end) {
            return from <= start && to >= end;

        }

        boolean isEqual(int s, int e) {
            return (from == s && to == e) || (from == e && to == s);
        }

        int getAnchorPosition(int cursor) {
            // A tie (cursor exactly in the middle) goes to `to`.
            return cursor - from - (to - cursor) >= 0 ? to : from;
        }
    }

    /**
     * Builds the outgoing text. String.replace swaps every occurrence of a mention's display text,
     * including identical text that sits outside any span.
     */
    public String getSendMsg(){
        Editable mtext = getText();
        String oriMessage = mtext.toString();
        Log.i(TAG, "onSendButtonClicked: oriMessage = "+oriMessage);

        ForegroundColorSpan[] spans = mtext.getSpans(0, mtext.length(), ForegroundColorSpan.class);

        if (spans == null){
            Log.i(TAG, "onSendButtonClicked: spans = "+spans);
            return oriMessage;
        }else{
            List<String> nameList = new ArrayList<>();
            for (ForegroundColorSpan span : spans) {
                int spanStart = mtext.getSpanStart(span);
                int spanEnd = mtext.getSpanEnd(span);
                String name = mtext.subSequence(spanStart, spanEnd).toString();
                Log.i(TAG, "onSendButtonClicked: name = "+name);
                nameList.add(name);
            }
            for (String name : nameList) {
                // Display text with no showMap entry, such as a span that did not come from
                // setMemInfo, is sent as it is.
                if(showMap.get(name)!=null){
                    Log.i(TAG, "onSendButtonClicked:  showMap.get(name) != null ");
                    oriMessage = oriMessage.replace(name,showMap.get(name));
                }
            }
            return oriMessage;
        }
    }

    private String setSendInfo(long accountId, String name){
        // 发送时替换成的格式
        String sendMessage = String.format("@（{\"accId\":%s,\"name\":\"%s\"}） ",accountId,name);
        String showMessage = "@"+name+" ";
        if(showMap.get(showMessage) != null){
            Log.i(TAG, "setSendInfo: showMap1"+showMap.get(showMessage));
            return null;
        }else{
            showMap.put("@"+name+" ",sendMessage);
            Log.i(TAG, "setSendInfo: showMap2"+showMap.get(showMessage));
            return showMessage;
        }
    }

    /**
     *  清空提及信息和文本
     */
    @Override
    public void clear(){
        // Clears the map and ranges before setText; the text change then rebuilds the ranges from
        // the now empty text.
        showMap.clear();
        mRangeArrayList.clear();
        setText("");
    }

    /**
     * Removes the character before the cursor, taken to be the typed "@" (the last character when
     * the cursor is at the start), then inserts the red mention at the cursor. On empty text,
     * start-1 is -1 and delete throws.
     */
    public void setMemInfo(long accountId,String name){
        String showMessage = setSendInfo(accountId,name);
        // 删除光标前一个字符后高亮插入
        int start = getSelectionStart() > 0 ? getSelectionStart() : getText().length();
        getText().delete(start-1,start);
        // The character before the cursor has already been removed even when showMessage is null
        // for a repeated name.
        if(showMessage != null){
            insertMention(showMessage,0xffff0000);
        }
    }

    /**
     * Inserts the colored text at the selection start without replacing any selected text.
     */
    public void insertMention(String text, int color) {
        SpannableString spanString = new SpannableString(text);
        ForegroundColorSpan span = new ForegroundColorSpan(color);
        // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the span, so it does not
        // become part of the mention.
        spanString.setSpan(span, 0, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        int index = getSelectionStart();
        getText().insert(index, spanString);
    }
}
