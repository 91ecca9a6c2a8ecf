package com.calberia.cardvaultpro;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Input mask for an EditText. In the pattern '#' takes one digit and any other character is
 * inserted as the user types: with "##/####", typing 122027 shows 12/2027.
 */
public class Mask {

    public static TextWatcher insert(final String pattern, final EditText editText) {
        return new TextWatcher() {
            boolean isUpdating = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                if (isUpdating) return;
                String digits = s.toString().replaceAll("[^0-9]", "");
                StringBuilder masked = new StringBuilder();
                // A literal is only written when a digit follows it, so deleting past it works.
                // Digits beyond the pattern's length are dropped.
                int d = 0;
                for (int i = 0; i < pattern.length() && d < digits.length(); i++) {
                    masked.append(pattern.charAt(i) == '#' ? digits.charAt(d++) : pattern.charAt(i));
                }
                if (masked.toString().equals(s.toString())) return;
                isUpdating = true;
                editText.setText(masked);
                editText.setSelection(masked.length());
                isUpdating = false;
            }
        };
    }
}
