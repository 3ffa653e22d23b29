/*
 * Stand-in for MaterialSearchView (com.miguelcatalan.materialsearchview), which is not served
 * here: a search bar (an EditText) over a list of suggestions, hidden until showSearch(). Text
 * changes and the IME search action go to the OnQueryTextListener, suggestion clicks to the
 * item click listener.
 */
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class MaterialSearchView extends LinearLayout {
    private final EditText searchText;
    private final ListView suggestionList;
    private OnQueryTextListener onQueryTextListener;
    private SearchViewListener searchViewListener;
    private boolean searchOpen;

    public MaterialSearchView(Context context) {
        this(context, null);
    }

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        searchText = new EditText(context);
        searchText.setSingleLine(true);
        searchText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        suggestionList = new ListView(context);
        addView(searchText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(suggestionList, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(GONE);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (onQueryTextListener != null) {
                    onQueryTextListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Unlike MaterialSearchView, which ignores a blank query and closes the search
                // when no listener is set, this stub passes any text, blank included, to
                // onQueryTextSubmit and stays open when there is no listener.
                if (onQueryTextListener != null
                        && !onQueryTextListener.onQueryTextSubmit(searchText.getText().toString())) {
                    closeSearch();
                }
                return true;
            }
        });
    }

    public void showSearch() {
        if (searchOpen) {
            return;
        }
        searchOpen = true;
        searchText.setText(null);
        searchText.requestFocus();
        setVisibility(VISIBLE);
        if (searchViewListener != null) {
            searchViewListener.onSearchViewShown();
        }
    }

    public void closeSearch() {
        if (!searchOpen) {
            return;
        }
        searchOpen = false;
        searchText.setText(null);
        searchText.clearFocus();
        setVisibility(GONE);
        if (searchViewListener != null) {
            searchViewListener.onSearchViewClosed();
        }
    }

    public boolean isSearchOpen() {
        return searchOpen;
    }

    public void setHint(CharSequence hint) {
        searchText.setHint(hint);
    }

    public void setAdapter(ListAdapter adapter) {
        suggestionList.setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        suggestionList.setOnItemClickListener(listener);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        onQueryTextListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        searchViewListener = listener;
    }

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }
}
