/*
 * An edit text that passes every key event it sees before the input method to an optional
 * listener, then lets the event continue.
 */
package com.misalin.staahmax.CustomControl;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;

public class EditTextBackBtn extends AppCompatEditText {

    public EditTextBackBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        if (keyImeListener != null) {

            keyImeListener.onKeyIme(keyCode, event);

        }

        // Returning false leaves the event unconsumed, so the back key still closes the keyboard.
        return false;

    }

    private KeyImeChangeListener keyImeListener;

    public void setKeyImeChangeListener(KeyImeChangeListener listener) {

        keyImeListener = listener;

    }

    public interface KeyImeChangeListener {

        public void onKeyIme(int keyCode, KeyEvent event);
    }

}
