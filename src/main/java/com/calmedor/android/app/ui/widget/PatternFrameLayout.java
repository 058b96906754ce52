/*
 * A FrameLayout that tiles a bitmap background with a mode read from XML, and also acts as a
 * Picasso Target whose loaded bitmap, placeholder or error drawable becomes the background. The
 * mode is parsed once in the constructor. It is reapplied in both background setters, so any
 * BitmapDrawable passed through them is tiled the same way.
 */
package com.calmedor.android.app.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;
import com.calmedor.android.app.R;
import com.calmedor.android.app.util.UIUtils;

public class PatternFrameLayout extends FrameLayout implements Target {
	/**
	 * Null leaves the bitmap tiling as it is.
	 */
	private TileMode mTileMode;


	public PatternFrameLayout(Context context) {
		this(context, null);
	}

	public PatternFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	

	public PatternFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.PatternLayout, defStyle, 0);

		// A missing attribute gives -1, which parseTileMode turns into null.
		final int tileMode = a.getInt(0, -1);
		mTileMode = parseTileMode(tileMode, null);
		final Drawable background = getBackground();
		// The superclass constructor sets the XML background while mTileMode is still null, so the
		// override skips it and it is tiled here instead.
		if (background instanceof BitmapDrawable && mTileMode != null) {
			((BitmapDrawable) background).setTileModeXY(mTileMode, mTileMode);
		}

		a.recycle();
	}

	
	
	@Override
	public void setBackground(Drawable background) {
		super.setBackground(background);
		if (background instanceof BitmapDrawable && mTileMode != null) {
        	((BitmapDrawable) background).setTileModeXY(mTileMode, mTileMode);
        }
	}
	
	@Override
	public void setBackgroundDrawable(Drawable background) {
		// This is the older setter, handled the same way as setBackground.
		super.setBackgroundDrawable(background);
		if (background instanceof BitmapDrawable && mTileMode != null) {
        	((BitmapDrawable) background).setTileModeXY(mTileMode, mTileMode);
        }
	}
	
	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
		// A null bitmap keeps the current background.
		if(bitmap == null){
			return ;
		}
		UIUtils.setBackgroundDrawable(this, new BitmapDrawable(getResources(),  bitmap));
	}

	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
		// Without an error drawable the current background stays.
		if(errorDrawable == null){
			return ;
		}
		UIUtils.setBackgroundDrawable(this, errorDrawable);
	}

	@Override
	public void onPrepareLoad(Drawable placeholder) {
		if(placeholder == null){
			return ;
		}
		UIUtils.setBackgroundDrawable(this, placeholder);
	}


	/**
	 * 0, 1 and 2 map to CLAMP, REPEAT and MIRROR, and -1 maps to null. Any other value returns
	 * defaultMode, which the constructor passes as null, so 5 also disables tiling.
	 */
	static TileMode parseTileMode(int tileMode, TileMode defaultMode) {
		switch (tileMode) {
		case -1:
			return null;
		case 0:
			return TileMode.CLAMP;
		case 1:
			return TileMode.REPEAT;
		case 2:
			return TileMode.MIRROR;
		default:
			return defaultMode;
		}
	}


}
