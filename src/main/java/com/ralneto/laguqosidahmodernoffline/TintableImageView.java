/*
 * An ImageView tinted by a ColorStateList, read from the tint attribute at construction or given
 * through setTint. The colour for the current drawable state is applied as a colour filter using
 * tintMode, which defaults to SRC_IN. drawableStateChanged reapplies it only for stateful lists,
 * so pressed or selected states can change the colour.
 */
package com.ralneto.laguqosidahmodernoffline;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;


public class TintableImageView extends ImageView
{
	private ColorStateList tint;
	private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

	public TintableImageView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		this.loadAttributes(context, attrs, 0);
	}
	
	public TintableImageView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);

		this.loadAttributes(context, attrs, defStyle);
	}
	
	private void applyTint()
	{
		if (this.tint != null)
		{
			// Picks the colour for the current drawable state. If no state in the list matches,
			// the colour is 0.
			this.setColorFilter(this.tint.getColorForState(this.getDrawableState(), 0), this.tintMode);
		}
	}

	private void loadAttributes(final Context context, final AttributeSet attrs, final int defStyle)
	{
		try
		{
			// With a null context nothing is read and tint stays null, so no filter is applied.
			if (context != null)
			{
				final TintTypedArray styledAttrs = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
				// A non-zero resource id means the attribute points to a colour resource, which is
				// resolved through AppCompatResources. Otherwise the attribute is read directly as
				// a colour value.
				final int color = styledAttrs.getResourceId(R.styleable.TintableImageView_tint, 0);
				if (color != 0)
				{
					this.tint = AppCompatResources.getColorStateList(context, color);
				}
				else
				{
					this.tint = styledAttrs.getColorStateList(R.styleable.TintableImageView_tint);
				}
				styledAttrs.recycle();

				this.applyTint();
			}
		}
		catch (final Resources.NotFoundException e)
		{
			// Purely Best Effort
		}
	}

	public final void setTint(final ColorStateList tint, final PorterDuff.Mode tintMode)
	{
		this.tint = tint;
		this.tintMode = tintMode;

		// A null tint clears the filter, but the new tintMode is still stored for the next tint
		// that is set.
		if (this.tint != null)
		{
			super.setColorFilter(this.tint.getColorForState(this.getDrawableState(), 0), tintMode);
			invalidate();
		}
		else
		{
			super.clearColorFilter();
		}
	}

	@Override
	protected void drawableStateChanged()
	{
		super.drawableStateChanged();

		// A list that isn't stateful gives the same colour in every state, so it needs no
		// reapplying here.
		if (this.tint != null && this.tint.isStateful())
		{
			this.applyTint();
		}
	}
}
