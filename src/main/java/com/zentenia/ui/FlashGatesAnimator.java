package com.zentenia.ui;

import android.app.Activity;
import android.view.View;

/**
 * Closes the gate view over the preview by fading it in, and opens it by fading it out.
 */
public class FlashGatesAnimator {

	private final View gate;
	private final int durationMs;
	private boolean closed = false;

	public FlashGatesAnimator(Activity activity, int viewId, int durationMs) {
		this.gate = activity.findViewById(viewId);
		this.durationMs = durationMs;
	}

	/** True from the moment close() is called until open() is called. */
	public boolean isGatesClosed() {
		return closed;
	}

	public void close() {
		closed = true;
		gate.animate().alpha(1f).setDuration(durationMs);
	}

	public void open() {
		closed = false;
		gate.animate().alpha(0f).setDuration(durationMs);
	}
}
