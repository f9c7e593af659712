/*
 * Reports delete presses to a callback by wrapping the input connection that the keyboard uses to
 * talk to this EditText. Both DEL key events and deleteSurroundingText calls fire the callback set
 * through setOnDeleteCallback. The event is then passed on unchanged.
 */
package com.soltadex.autographer.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

public class ImeEditText extends EditText {
    private OnDeleteCallback onDeleteCallback;

    public ImeEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ImeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImeEditText(Context context) {
        super(context);
    }

    public void setOnDeleteCallback(OnDeleteCallback onDeleteCallback) {
        this.onDeleteCallback = onDeleteCallback;
    }

    public void setRandomBackgroundColor() {
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Mutable is true, and every edit the keyboard makes goes through the wrapper below.
        return new ImeInputConnection(super.onCreateInputConnection(outAttrs), true);
    }

    private class ImeInputConnection extends InputConnectionWrapper {
        public ImeInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
        }

        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only ACTION_DOWN is checked, so one key press fires the callback once and not again
            // on release.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_DEL && onDeleteCallback != null)
                onDeleteCallback.onDeleteKey();

            return super.sendKeyEvent(event);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            // deletes made through the input connection are reported as delete key presses too
            if (onDeleteCallback != null)
                onDeleteCallback.onDeleteKey();

            // The callback fires before the delete is passed on, whatever the lengths, even zero.
            return super.deleteSurroundingText(beforeLength, afterLength);
        }
    }
}
