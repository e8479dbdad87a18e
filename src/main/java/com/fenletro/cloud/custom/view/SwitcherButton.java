/*
 * A self-drawn toggle that handles its own clicks. onClick flips mChecked and notifies the
 * listener; onDraw paints from mChecked alone. A tap notifies the listener, but setChecked changes
 * the state without telling anyone.
 */
package com.fenletro.cloud.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch: a green track with the knob right when on, grey with the knob left when off.
 * A tap flips it and tells the listener; setChecked does not.
 */
public class SwitcherButton extends View implements View.OnClickListener {
	public interface onCheckChangeListener {
		void OnChanged(SwitcherButton switcherButton, boolean isChecked);
	}

	/**
	 * Starts off until setChecked or a tap changes it.
	 */
	private boolean mChecked = false;
	private onCheckChangeListener mListener;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SwitcherButton(Context context) {
		this(context, null);
	}

	public SwitcherButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setChecked(boolean checked) {
		mChecked = checked;
		invalidate();
	}

	public boolean isChecked() {
		return mChecked;
	}

	public void setOnCheckChangeListener(onCheckChangeListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		// The state flips before the listener runs, so the argument and isChecked() both give the
		// new state.
		setChecked(!mChecked);
		if (mListener != null) {
			mListener.OnChanged(this, mChecked);
		}
	}

	/**
	 * Asks for 52 by 30 dp, e.g. 104 by 60 px at density 2. resolveSize returns the parent's size
	 * when the spec is EXACTLY, or when the spec is AT_MOST and smaller than the wanted size.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (30 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth(), h = getHeight();
		mPaint.setColor(mChecked ? Color.rgb(0x4C, 0xAF, 0x50) : Color.rgb(0xBD, 0xBD, 0xBD));
		// A corner radius of h/2 makes both short ends of the track fully round.
		canvas.drawRoundRect(new RectF(0, 0, w, h), h / 2, h / 2, mPaint);
		mPaint.setColor(Color.WHITE);
		// The knob's centre sits h/2 in from the left or right edge, and its radius is 3 px less
		// than half the height, which leaves a 3 px rim. With h = 60, for example, the knob has
		// radius 27 at x = 30 or x = w - 30.
		canvas.drawCircle(mChecked ? w - h / 2 : h / 2, h / 2, h / 2 - 3, mPaint);
	}
}
