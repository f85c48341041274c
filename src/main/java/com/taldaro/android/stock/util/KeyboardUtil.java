package com.taldaro.android.stock.util;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import com.taldaro.android.stock.activity.R;

/**
 * 搜索界面自带的键盘：字母键盘与数字键盘，输入到给定的EditText
 */
public class KeyboardUtil {

	private KeyboardView keyboardView;
	private Keyboard qwerty, symbols;
	private EditText editText;

	public KeyboardUtil(Activity act, Context ctx, EditText edit) {
		this.editText = edit;
		qwerty = new Keyboard(ctx, R.xml.qwerty);
		symbols = new Keyboard(ctx, R.xml.symbols);
		keyboardView = (KeyboardView) act.findViewById(R.id.keyboard_view);
		keyboardView.setKeyboard(qwerty);
		keyboardView.setPreviewEnabled(false);
		keyboardView.setOnKeyboardActionListener(listener);
	}

	private KeyboardView.OnKeyboardActionListener listener = new KeyboardView.OnKeyboardActionListener() {

		@Override
		public void onKey(int primaryCode, int[] keyCodes) {
			Editable editable = editText.getText();
			int start = editText.getSelectionStart();
			if (primaryCode == Keyboard.KEYCODE_CANCEL) {// 收起键盘
				hideKeyboard();
			} else if (primaryCode == Keyboard.KEYCODE_DELETE) {// 删除
				if (editable != null && start > 0) {
					editable.delete(start - 1, start);
				}
			} else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {// 字母、数字切换
				keyboardView.setKeyboard(keyboardView.getKeyboard() == qwerty ? symbols : qwerty);
			} else {
				editable.insert(Math.max(start, 0), Character.toString((char) primaryCode));
			}
		}

		@Override
		public void onPress(int primaryCode) {
		}

		@Override
		public void onRelease(int primaryCode) {
		}

		@Override
		public void onText(CharSequence text) {
		}

		@Override
		public void swipeLeft() {
		}

		@Override
		public void swipeRight() {
		}

		@Override
		public void swipeDown() {
		}

		@Override
		public void swipeUp() {
		}
	};

	public void showKeyboard() {
		keyboardView.setVisibility(View.VISIBLE);
	}

	public void hideKeyboard() {
		keyboardView.setVisibility(View.GONE);
	}

}
