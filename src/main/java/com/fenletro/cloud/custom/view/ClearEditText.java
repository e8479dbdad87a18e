/*
 * A stock EditText with one addition: setShakeAnimation moves the field quickly side to side and
 * leaves it where it started.
 */
package com.fenletro.cloud.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;

/**
 * An input field that can shake to show that its text was refused.
 */
public class ClearEditText extends EditText {
	public ClearEditText(Context context) {
		super(context);
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setShakeAnimation() {
		// Together with CycleInterpolator(5), the offset follows a sine wave from -10 to +10 px.
		// That gives five swings of 200 ms each over the 1000 ms, ending at offset 0.
		TranslateAnimation shake = new TranslateAnimation(0, 10, 0, 0);
		shake.setInterpolator(new CycleInterpolator(5));
		shake.setDuration(1000);
		startAnimation(shake);
	}
}
