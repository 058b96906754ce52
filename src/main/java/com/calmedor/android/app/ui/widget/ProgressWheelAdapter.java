package com.calmedor.android.app.ui.widget;

public class ProgressWheelAdapter implements ProgressView {

	private final ProgressWheel mProgressWheel;
	private long mMax;
	private long mProgress;

	public ProgressWheelAdapter(ProgressWheel wheel) {
		mProgressWheel = wheel;
	}

	@Override
	public void setIndeterminate(boolean indeterminate) {
		if (indeterminate) {
			mProgressWheel.spin();
		} else {
			mProgressWheel.stopSpinning();
		}
	}

	@Override
	public void setMax(long max) {
		mMax = max;
	}

	@Override
	public long getMax() {
		return mMax;
	}

	@Override
	public void setProgress(long progress) {
		// Progress is scaled to degrees. For example, 25 of a max of 100 gives 90.
		mProgress = progress;
		mProgressWheel.setProgress(Math.round(360 * (progress / (float) mMax)));
	}

	@Override
	public void setVisibility(int visibility) {
		mProgressWheel.setVisibility(visibility);
	}

	@Override
	public void incrementProgressBy(long by) {
		// The running total is kept unscaled and only the total is rounded, so with a max of 7,
		// seven increments of 1 give 360.
		setProgress(mProgress + by);
	}

	@Override
	public void onDetachedFromWindow() {
		mProgressWheel.onDetachedFromWindow();
	}
}
