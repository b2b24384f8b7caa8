package com.netease.ntunisdk.base.protocol.view;

import android.content.Context;
import android.graphics.Canvas;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.netease.ntunisdk.base.UniSdkUtils;

/**
 * Shows one page of the agreement (a StaticLayout made by ProtocolDialog) and turns the page on
 * a horizontal swipe: finger to the left -> next page, to the right -> previous page.
 */
public class ProtocolContentView extends TextView {
	private static final String TAG = "UniSDK ProtocolContentView";

	/** How far (px) the finger must move sideways between down and up to turn the page. */
	private static final float SWIPE_MIN_DISTANCE = 50f;

	private ProtocolDialog mDialog;
	private StaticLayout mLayout;
	private float mDownX;
	private boolean mTracking;

	public ProtocolContentView(Context context) {
		super(context);
	}

	public ProtocolContentView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProtocolContentView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setDialog(ProtocolDialog dialog) {
		mDialog = dialog;
	}

	public void setLayout(StaticLayout layout) {
		mLayout = layout;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mLayout == null) {
			super.onDraw(canvas);
			return;
		}
		canvas.save();
		canvas.translate(getPaddingLeft(), getPaddingTop());
		mLayout.draw(canvas);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = event.getX();
				mTracking = true;
				break;
			case MotionEvent.ACTION_UP:
				if (mTracking) {
					mTracking = false;
					float dx = event.getX() - mDownX;
					if (Math.abs(dx) > SWIPE_MIN_DISTANCE && mDialog != null) {
						if (dx < 0) {
							UniSdkUtils.d(TAG, "swipe left: next page");
							mDialog.nextPage();
						} else {
							UniSdkUtils.d(TAG, "swipe right: previous page");
							mDialog.prePage();
						}
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				mTracking = false;
				break;
			default:
				break;
		}
		return true;
	}
}
