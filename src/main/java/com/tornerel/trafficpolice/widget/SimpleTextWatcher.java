/*
 * Leaves afterTextChanged abstract, so every subclass must implement it, while the other two
 * TextWatcher callbacks do nothing.
 */
package com.tornerel.trafficpolice.widget;

import android.text.TextWatcher;

/**
 * No-op base so each field watcher overrides only afterTextChanged.
 */
public abstract class SimpleTextWatcher implements TextWatcher {
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
