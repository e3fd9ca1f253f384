/*
 * Renders the sliding search panel: a translucent column with a clearable text field on top of a
 * result list. Every text change and every editor action is passed to the SearchBarImplementation
 * as a new search, and the implementation fills _listView with results. Tapping a result hides the
 * keyboard and hands the result to processSearch. Opening the panel shows the keyboard only when
 * the field is empty; closing it always hides the keyboard.
 */
package com.ralvavan.dp.reader.glasspane;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.search.SearchResult;
import com.ralvavan.utils.widgets.ClearableEditText;
import com.ralvavan.utils.widgets.SlidingView;

/**
 * View with the search input and the result(s) when searching.
 */
@SuppressWarnings("unused")
public class SearchView extends SlidingView {

    /**
     * The list is filled by the implementation's adapter, so SearchBar reaches this field
     * directly.
     */
    protected ListView _listView;
    protected SearchBar.SearchBarImplementation _impl;

    public SearchView(Context context) {
        super(context);
        buildUI();
    }

    /**
     * The one-argument constructor leaves _impl unset; setSearchImpl can supply it later.
     */
    public SearchView(Context context, SearchBar.SearchBarImplementation impl) {
        super(context);
        _impl = impl;
        buildUI();
    }

    protected LinearLayout _rootLayout;

    protected void buildUI() {
        _rootLayout = new LinearLayout(getContext()) {
            {
                // 0xcc000000 is black with an alpha of 0xcc, so the reader stays partly visible
                // behind the panel.
                setBackgroundColor(0xcc000000);
                setOrientation(LinearLayout.VERTICAL);

                _searchEditText = new ClearableEditText(getContext()) {
                    {
                        setHint(getContext().getString(R.string.abc_searchview_description_search));
                        setHintTextColor(0xffcccccc);
                        setTextColor(0xffffffff);
                        setInputType(InputType.TYPE_CLASS_TEXT);
                        addTextChangedListener(new TextWatcher() {
                            @Override
                            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                            }

                            @Override
                            public void onTextChanged(CharSequence s, int start, int before, int count) {
                                // Searching on every character means each keystroke cancels the
                                // previous query in SearchBarImpl.search.
                                _impl.search(SearchView.this, s.toString());
                            }

                            @Override
                            public void afterTextChanged(Editable s) {
                            }
                        });
                        setOnEditorActionListener(new TextView.OnEditorActionListener() {
                            @Override
                            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                _impl.search(SearchView.this, v.getText().toString());
                                // Returning false lets the default handling of the editor action
                                // go on after the search runs.
                                return false;
                            }
                        });
                    }
                };
                LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                addView(_searchEditText, linearParams);
                // Inside this initializer, requestFocus is called on the root layout, not on the
                // text field.
                requestFocus();


                _listView = new ListView(getContext());
                addView(_listView);
                // The listener gets the text field so that it can hide the keyboard for that field
                // when a result is tapped.
                _listView.setOnItemClickListener(new OnItemClickListenerImplementation(_searchEditText));
            }
        };
        setContentView(_rootLayout);
    }

    private EditText _searchEditText;

    /**
     * Replaces the implementation used for both searching and result handling.
     */
    public void setSearchImpl(SearchBar.SearchBarImpl impl) {
        _impl = impl;
    }

    @Override
    public void setState(boolean state, boolean animate, boolean reqGlasspaneLayout) {
        super.setState(state, animate, reqGlasspaneLayout);

        // Closing always hides the keyboard, using the text field's window token.
        if (!state) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_searchEditText.getApplicationWindowToken(), 0);
        } else {
            // When the panel opens, the keyboard is shown only if the field is empty, so reopening
            // with an existing query does not bring it up.
            if (TextUtils.isEmpty(_searchEditText.getText())) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(_searchEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    private final class OnItemClickListenerImplementation implements AdapterView.OnItemClickListener {
        private final EditText _text;

        private OnItemClickListenerImplementation(EditText editText) {
            _text = editText;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's items are SearchResult objects; a null item is ignored and the
            // keyboard stays as it is.
            SearchResult result = (SearchResult) parent.getAdapter().getItem(position);
            if (result != null) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(_text.getApplicationWindowToken(), 0);
                _impl.processSearch(SearchView.this, result);
            }
        }
    }
}
