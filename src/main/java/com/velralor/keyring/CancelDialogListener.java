/*
 * Click handler that dismisses a dialog and, when an activity was given, also finishes that
 * activity with RESULT_CANCELED. The one-argument constructor only dismisses.
 */
package com.velralor.keyring;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

public class CancelDialogListener implements View.OnClickListener {

	private Dialog dialog;
	private Activity activity;
	
	public CancelDialogListener(Dialog dialog) {
		this(dialog, null);
	}
	
	public CancelDialogListener(Dialog dialog, Activity activity) {
		this.dialog = dialog;
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Utils.v(CancelDialogListener.class.getName(), "onClick()");
		dialog.dismiss();
		if(activity != null) {
			activity.setResult(Activity.RESULT_CANCELED);
			activity.finish();
		}
	}
	
}
