/*
 * A View subclass that only forwards the four standard View constructors, so it can be created in
 * code or inflated from XML; it adds no drawing or behaviour of its own.
 */
package de.fendania.shop.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

public class DnsDownloadView extends View {

	public DnsDownloadView(Context context) {
		super(context);
	}

	public DnsDownloadView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public DnsDownloadView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public DnsDownloadView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
}
