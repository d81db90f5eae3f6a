package com.cyvolio.remotecontroll;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Confirmation dialog with a message and OK / Cancel buttons. The flag picks the button that
 * takes the remote's focus first: true for OK (exit and service prompts), false for Cancel, so
 * that a delete or unbind prompt is not confirmed by a stray Centre press.
 */
public class MyDialog extends Dialog {
	private TextView msgText;
	private Button okButton;
	private Button cancelButton;

	public MyDialog(Context context, int theme, boolean isOkFocused) {
		super(context, theme);
		setContentView(R.layout.dialog);
		msgText = (TextView) findViewById(R.id.msgText);
		okButton = (Button) findViewById(R.id.dialog_button_ok);
		cancelButton = (Button) findViewById(R.id.dialog_button_cancel);
		if (isOkFocused) {
			okButton.requestFocus();
		} else {
			cancelButton.requestFocus();
		}
	}

	public void setMessage(String message) {
		msgText.setText(message);
	}

	public void setPositiveListener(View.OnClickListener listener) {
		okButton.setOnClickListener(listener);
	}

	public void setNegativeListener(View.OnClickListener listener) {
		cancelButton.setOnClickListener(listener);
	}
}
