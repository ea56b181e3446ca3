package com.ralneto.laguqosidahmodernoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that sizes itself to its drawable's aspect ratio, optionally capped by a scaled size
 * of a named ancestor view.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean adjustWidth;  //Flag bit 1: the height is derived from the available width and the aspect ratio of the image.
	private final boolean adjustHeight; //Flag bit 2: the width is derived from the available height and the aspect ratio of the image.
	private final int referenceViewId;  //References an ancestor view whose scaled size limits the size of this view.
	private final double widthRatio;    //The part of the reference view's width that limits the width of this view.
	private final double heightRatio;   //The part of the reference view's height that limits the height of this view.
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}// end of Constructor

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // adjust is a bit mask read twice, once per bit.
        adjustWidth = (styledAttributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1;
        adjustHeight = (styledAttributes.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2;
        // -1 means no reference view, and onMeasure then skips the ancestor search.
        referenceViewId = styledAttributes.getResourceId(R.styleable.AspectRatioImageView_referenceView, -1);
        widthRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = styledAttributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        styledAttributes.recycle();
	}// end of Constructor

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSpecMeasure = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecMeasure = MeasureSpec.getSize(heightMeasureSpec);
        final int padding = getPaddingLeft() + getPaddingRight();
        final int padding2 = getPaddingTop() + getPaddingBottom();
        // These are content sizes, with padding removed. Padding is added back whenever an EXACTLY
        // spec is built below.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - padding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - padding2;
        
        //If an ancestor with the reference ID exists, limit the available width and height by its scaled size.
        if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
        	// The walk ends at the window root, whose parent is not a View.
        	View parent = getParent() instanceof View ? (View) getParent() : null;
        	while (parent != null) {
        		if (parent.getId() == referenceViewId) {// The view hierarchy has a parent with req. references ID.
                    final ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
                    if (parentParams != null) {
                        double referenceMaxHeight = -1.0;
                        double referenceMaxWidth = -1.0;
                        // A fixed layout size (positive) wins. MATCH_PARENT and WRAP_CONTENT are
                        // negative, so the ancestor's last measured size is used instead, which is
                        // 0 before its first measure. Example: width 400, widthRatio 0.5, padding
                        // 20 gives 180.
                        if (parentParams.width > 0) {
                            referenceMaxWidth = parentParams.width * widthRatio - padding;
                        } else {
                            referenceMaxWidth = parent.getMeasuredWidth() * widthRatio - padding;
                        }
                        if (parentParams.height > 0) {
                            referenceMaxHeight = parentParams.height * heightRatio - padding2;
                        } else {
                            referenceMaxHeight = parent.getMeasuredHeight() * heightRatio - padding2;
                        }
                        // A limit that is not positive is ignored, and a reference limit can only
                        // shrink the available space, never grow it.
                        if (referenceMaxHeight > 0.0 && maxHeight > referenceMaxHeight) {
                            maxHeight = referenceMaxHeight;
                        }
                        if (referenceMaxWidth > 0.0 && maxWidth > referenceMaxWidth) {
                            maxWidth = referenceMaxWidth;
                        }
                    }
                    // Only the nearest ancestor with the id counts.
                    break;
        		}// end of if (parent.getId() == referenceViewId) 
        		parent = parent.getParent() instanceof View ? (View) parent.getParent() : null;
        	}// end of while
        }// end of if (referenceViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
        
        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                final double ratio = drawable.getIntrinsicWidth();
                final double ratio2 = drawable.getIntrinsicHeight();
                if (ratio > 0.0 && ratio2 > 0.0) {
                    // Take the smaller scale so the image fits both limits. Example: drawable
                    // 200x100 in 300x300 gives min(1.5, 3) = 1.5, so 300x150 plus padding. Adding
                    // 0.5 rounds to the nearest pixel.
                    final double minRatio = Math.min(Math.abs(maxWidth / ratio), Math.abs(maxHeight / ratio2));
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(ratio * minRatio + 0.5) + padding,  MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)(ratio2 * minRatio + 0.5) + padding2, MeasureSpec.EXACTLY));
                } else {
                    // A drawable without an intrinsic size (-1) falls back to normal measuring.
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                final double ratio = drawable.getIntrinsicWidth();
                final double ratio2 = drawable.getIntrinsicHeight();
                if (ratio > 0.0) {
                    // Height follows from width: 300 wide with a 200x100 drawable gives 150. The
                    // width spec passes through unchanged.
                    final double ratio3 = maxWidth * ratio2 / ratio;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(ratio3 + 0.5) + padding2, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                final double ratio = drawable.getIntrinsicWidth();
                final double ratio2 = drawable.getIntrinsicHeight();
                if (ratio2 > 0.0) {
                    // Width follows from height: 150 high with a 200x100 drawable gives 300. The
                    // height spec passes through unchanged.
                    final double ratio3 = ratio * maxHeight / ratio2;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(ratio3 + 0.5) + padding,  MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}// end of on Measure
}// end of Class AspectRatioImageView
