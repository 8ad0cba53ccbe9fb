/*
 * Wraps a ProgressDialog that sits at the bottom of the screen without dimming what is behind it.
 * show and hide check isShowing, so repeated calls are harmless.
 */
package de.fendania.shop.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.Gravity;

import de.fendania.shop.R;

public class LoadingIndicator {

	private final ProgressDialog progressDialog;

	public LoadingIndicator(Context context) {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.dialog_load_title));
		// With no window, the dialog keeps its default position and dimming.
		if (progressDialog.getWindow() == null) return;
		progressDialog.getWindow().setGravity(Gravity.BOTTOM);
		progressDialog.getWindow().setDimAmount(0.0F);
	}

	void show() {
		if (!progressDialog.isShowing()) {
			progressDialog.show();
		}
	}

	void hide() {
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
