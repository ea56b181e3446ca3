/*
 * A LinearLayout whose constructor reads an optional duration attribute and loads the fade
 * animation resource. Its animation listener sets the panel to GONE when an animation it is
 * attached to ends. The nested SavedState carries a visibility value through a Parcel after the
 * base view state.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;


public class SlidingPanel extends LinearLayout
{
	private int duration = 300;
	private boolean hidden = false;
	private Animation fadeAnimation = null;
	
	/**
	 * GONE rather than INVISIBLE, so once the animation ends the panel also stops taking up space
	 * in the layout.
	 */
	Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public final void onAnimationEnd(final Animation animation)
		{
            setVisibility(View.GONE);
		}

        @Override
		public final void onAnimationRepeat(final Animation animation)
        {
        }

        @Override
		public final void onAnimationStart(final Animation animation)
        {
        }
	};
	
	public SlidingPanel(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		
		final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// Without the duration attribute the 300 default stays.
		this.duration = styledAttrs.getInt(R.styleable.SlidingPanel_duration, this.duration);
		// Recycle only after every attribute has been read, because a recycled TypedArray must not
		// be read again.
		styledAttrs.recycle();
		
		this.fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	static class SavedState extends View.BaseSavedState
	{
		int savedVisibility;

	    private SavedState(final Parcel in)
	    {
	    	super(in);
	        // Read after super(in) so the order matches writeToParcel, which writes the base state
	        // first and then this int. Reordering either side would mix up the values.
	        this.savedVisibility = in.readInt();
	    }

	    @Override
		public void writeToParcel(final Parcel out, final int flags)
	    {
	        super.writeToParcel(out, flags);
	        out.writeInt(savedVisibility);
	    }

	    /**
	     * Android rebuilds SavedState through this static CREATOR, so it must stay public, static
	     * and named CREATOR.
	     */
	    public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
		    	@Override
		    	public final SavedState createFromParcel(final Parcel in)
		    	{
		    		return new SavedState(in);
		    	}

		    	@Override
		    	public final SavedState[] newArray(final int size)
		    	{
		    		return new SavedState[size];
		    	}
	    };
	}
}
