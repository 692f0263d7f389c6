/*
 * Shows a small dialog with one text field filled with a description, and reports the result to a
 * listener along with the caller's mode value. The constructor cuts the text to at most 31
 * characters and stores it with a cursor position. onCreate applies both to the field once the
 * layout exists. OK sends the field's text to onOk. Cancel, the back key and a touch outside the
 * window all go through onBackPressed, which calls onCancel, or closes the dialog normally when
 * there is no listener.
 */
package ru.beldavo.rtuprototype;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import ru.ibatelecom.phone.R;

public class RenameTerminalDialog extends Dialog implements View.OnClickListener {

	private final RenameTerminalDialogListener mListener;
	private String mDesc;
	private EditText mEdDescription;
	private int mMode = -1;
	private int mCursor = 0;

	public RenameTerminalDialog(Context context, String desc, int mode,
			RenameTerminalDialogListener listener, int cursor) {
		super(context);

		mListener = listener;

		// For example, a 40-character description keeps its first 31 characters, and the cursor
		// moves to 31, replacing the value the caller passed.
		if (desc.length() > 31) {
			desc = desc.substring(0, 31);
			cursor = desc.length();
		}

		mDesc = desc;
		mMode = mode;
		mCursor = cursor;
	}

	public interface RenameTerminalDialogListener {
		void onOk(DialogInterface dialog, int mode, String desc);

		void onCancel(DialogInterface dialog, int mode);
	}

	@Override
	public void onClick(View v) {
		// Any other clicked view, which here is the Cancel button, is handled as a back press. The
		// dialog does not dismiss itself on OK, so onOk must close it.
		if (v.getId() == R.id.btOk) {
			if (mListener != null)
				mListener.onOk(this, mMode, mEdDescription.getText().toString());
		} else {
			onBackPressed();
		}
	}

	@Override
	public void onBackPressed() {
		// With a listener set, the dialog stays open unless onCancel closes it.
		if (mListener != null) {
			mListener.onCancel(this, mMode);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		Rect r = new Rect();
		getWindow().getDecorView().getHitRect(r);

		boolean processed;

		// A touch point outside the decor view's hit rectangle is treated as a cancel and is not
		// passed on to the views.
		if (!r.contains((int) ev.getX(), (int) ev.getY())) {
			onBackPressed();
			processed = true;
		} else
			processed = super.dispatchTouchEvent(ev);

		return processed;
	}

	public String getDesc() {
		// The field is looked up again on each call, so this returns "" when the field cannot be
		// found instead of failing.
		mEdDescription = (EditText) findViewById(R.id.edDescription);
		return (mEdDescription != null) ? mEdDescription.getText().toString()
				: "";
	}

	public int getMode() {
		return mMode;
	}

	public int getCursor() {
		mEdDescription = (EditText) findViewById(R.id.edDescription);
		return (mEdDescription != null) ? mEdDescription.getSelectionStart()
				: 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.rename_terminal);
		setTitle(R.string.terminal_name_dialog);

		Button btOk = (Button) findViewById(R.id.btOk);
		Button btCancel = (Button) findViewById(R.id.btCancel);

		mEdDescription = (EditText) findViewById(R.id.edDescription);
		mEdDescription.setText(mDesc);
		// This comes after setText so that the position applies to the new text.
		mEdDescription.setSelection(mCursor);

		btOk.setOnClickListener(this);
		btCancel.setOnClickListener(this);
	}
}
