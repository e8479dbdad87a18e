/*
 * A ListView with only the two standard constructors, so it behaves exactly as the stock widget,
 * including when built from a layout file.
 */
package com.fenletro.cloud.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list of setting rows on the network screen, sized to its rows by the screen.
 */
public class McldListView extends ListView {
	public McldListView(Context context) {
		super(context);
	}

	public McldListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
