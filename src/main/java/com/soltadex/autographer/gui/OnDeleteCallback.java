/*
 * Run by ImeEditText for delete key presses and keyboard deletions.
 */
package com.soltadex.autographer.gui;

public interface OnDeleteCallback {
    void onDeleteKey();
}
