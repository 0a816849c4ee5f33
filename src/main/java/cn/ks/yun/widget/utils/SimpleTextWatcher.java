/*
 * Forwards only afterTextChanged to the listener, tagged with the EditText given at construction;
 * with a null listener the watcher does nothing.
 */
package cn.ks.yun.widget.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Reports each finished change of one EditText together with that EditText, so one listener can
 * watch several fields.
 */
public class SimpleTextWatcher implements TextWatcher {

    private EditText mEditText;
    private OnTextChangeListener mListener;

    public SimpleTextWatcher(EditText editText, OnTextChangeListener listener) {
        mEditText = editText;
        mListener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (mListener != null) {
            // result is the field's live text, so a listener that edits it triggers
            // afterTextChanged again and must guard against looping.
            mListener.onTextChanged(mEditText, s);
        }
    }

    public interface OnTextChangeListener {
        void onTextChanged(EditText editText, Editable result);
    }
}
