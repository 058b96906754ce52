/*
 * Extends the progress-showing network image view so that one registered listener hears about each
 * image set through the bitmap, resource or drawable setter. Each override lets the parent setter
 * run first and then reports whether a real image was set, so the listener sees the view already
 * updated.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class ObservableNetworkImageView extends ProgressNetworkImageView {

  /**
   * Callback interface for getting notified when a image set on the view.
   *
   */
  public interface OnSetImageListener {
    public void onSetImage(boolean hasSetImage);
  }

  /**
   * Single optional listener; null means no notifications, and setting a new one replaces the old.
   */
  private OnSetImageListener mListener;

  public ObservableNetworkImageView(Context context) {
    this(context, null);
  }

  public ObservableNetworkImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public ObservableNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void setImageBitmap(Bitmap bm) {
    super.setImageBitmap(bm);
    if (null != mListener) {
      mListener.onSetImage(null != bm);
    }
  }

  @Override
  public void setImageResource(int resId) {
    super.setImageResource(resId);
    if (null != mListener) {
      // A resource id of 0 is reported as no image.
      mListener.onSetImage(0 != resId);
    }
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    if (null != mListener) {
      mListener.onSetImage(null != drawable);
    }
  }

  public void setOnSetImageListener(OnSetImageListener listener) {
    mListener = listener;
  }

}
