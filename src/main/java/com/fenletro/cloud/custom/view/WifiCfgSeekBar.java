/*
 * A SeekBar subclass that adds no behaviour of its own; both constructors only pass their
 * arguments on to SeekBar's matching constructors.
 */
package com.fenletro.cloud.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * The countdown bar of the add-accessory screen.
 */
public class WifiCfgSeekBar extends SeekBar {
	public WifiCfgSeekBar(Context context) {
		super(context);
	}

	public WifiCfgSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
