/*
 * Sizes an ImageView so that it keeps the aspect ratio of its drawable, using flags and ratios
 * read once from XML attributes in the constructor. In onMeasure, the available content area
 * starts as the incoming measure specs minus padding. It can then be capped by an ancestor's size
 * scaled by the ratios. Finally, one or both dimensions are recomputed from the drawable's
 * intrinsic size and passed to ImageView as EXACTLY specs. With no drawable, no usable intrinsic
 * size or no adjust flag, the original specs pass through unchanged.
 */
package com.fensavan.marimbaringtonesremix;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An {@link android.widget.ImageView} subclass that adjusts its width and/or height
 * to keep the aspect ratio of its drawable.
 *
 * If a reference view id is set, AspectRatioImageView looks for the ancestor view with
 * that id and keeps its own size within the reference view's size multiplied by the
 * width and height ratios.
 */
public class AspectRatioImageView extends ImageView
{
	/**
	 * Bit 1 of the adjust attribute sets adjustWidth and bit 2 sets adjustHeight, so a value of 3
	 * sets both.
	 */
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	/**
	 * Id of the ancestor whose size can cap this view; View.NO_ID when the attribute is absent,
	 * which turns the cap off.
	 */
	private final int referenceViewId;
	/**
	 * Multipliers for the reference view's width and height, defaulting to 1.0; the ancestor is
	 * only looked up when at least one of them differs from 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(final Context context, final AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
    public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) 
    {
        super(context, attrs, defStyle);
        
        // The attributes are copied into final fields and the TypedArray is recycled straight
        // away, because the platform pools these arrays.
        final TypedArray a = context.obtainStyledAttributes(attrs, ViewResources.Styleable.AspectRatioImageView, defStyle, 0);
        this.adjustWidth = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 1) == 1);
        this.adjustHeight = ((a.getInt(R.styleable.AspectRatioImageView_adjust, 0) & 2) == 2);
        this.referenceViewId = a.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }
    
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
    {
     	final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    	final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    	
     	final int xPadding = getPaddingLeft() + getPaddingRight();
     	final int yPadding = getPaddingTop() + getPaddingBottom();
     	
    	// These limits cover the content area only; padding is added back when the exact specs are
    	// built, so the final measured size includes it.
    	double totalWidth = widthSize - xPadding;
     	double totalHeight = heightSize - yPadding;
     	
    	if (this.referenceViewId != View.NO_ID && (this.widthRatio != 1.0 || this.heightRatio != 1.0))
     	{
     		// Traverse up the view hierarchy until we find the reference view specified in the
     		// referenceViewId, then take its width and height multiplied by the ratios, minus
     		// this view's padding, as the upper limits for this view.
     		// If *not* found, the default behavior will be used.
     		View parent = (getParent() instanceof View ? (View)getParent() : null);
     		// The walk stops at the first ancestor with a matching id, or when the next parent is
     		// not a View, which happens at the top of the hierarchy.
     		while (parent != null)
     		{
     			if (parent.getId() == this.referenceViewId)
     			{
     				final ViewGroup.LayoutParams layoutParams = parent.getLayoutParams();
     				if (layoutParams != null)
     				{
     					// A positive layout size is an explicit pixel value, while MATCH_PARENT
     					// and WRAP_CONTENT are negative and fall back to the measured size.
     					// Example: a 1000 px reference, widthRatio 0.5 and 20 px of horizontal
     					// padding give refWidth 480, which lowers a larger totalWidth to 480. A
     					// result of zero or less is ignored.
     					final double refWidth = (layoutParams.width > 0 ? layoutParams.width * this.widthRatio - xPadding :
     												parent.getMeasuredWidth() * this.widthRatio - xPadding);
     					final double refHeight = (layoutParams.height > 0 ? layoutParams.height * this.heightRatio - yPadding :
     												parent.getMeasuredHeight() * this.heightRatio - yPadding);
     					if (refWidth > 0 && totalWidth > refWidth)
     					{
     						totalWidth = refWidth;
     					}
     					if (refHeight > 0 && totalHeight > refHeight)
     					{
     						totalHeight = refHeight;
     					}
     				}
     				break;
     			}
     			else
     			{
     				parent = (parent.getParent() instanceof View ? (View)parent.getParent() : null);
     			}
     		}
     	}
    	
     	final Drawable drawable = getDrawable();
     	if (drawable != null)
     	{
     		if (this.adjustWidth && this.adjustHeight)
     		{
     			// If a width AND height adjustment is required, adjust both to maintain the aspect ratio.
        		double origWidth = drawable.getIntrinsicWidth();
        		double origHeight = drawable.getIntrinsicHeight();
        		if (origWidth > 0 && origHeight > 0)
        		{
            		// Taking the smaller scale fits the drawable inside both limits. Example: a
            		// 200x100 drawable in a 300x300 area gives min(1.5, 3) = 1.5, so the content
            		// is 300x150. Adding 0.5 before the int cast rounds to the nearest pixel.
            		final double scale = Math.min(Math.abs(totalWidth / origWidth), Math.abs(totalHeight / origHeight));
            		final int width = (int)(origWidth * scale + 0.5) + xPadding;
            		final int height = (int)(origHeight * scale + 0.5) + yPadding;
            		final int newWidthMes = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            		final int newHeightMes = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            		
    				super.onMeasure(newWidthMes, newHeightMes);
        		}
        		else
        		{
          			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        		}
     		}
     		else
     		{
         		if (this.adjustWidth)
         		{
             		final double origWidth = drawable.getIntrinsicWidth();
            		if (origWidth > 0)
            		{
            			// With only the width flag set, the incoming width spec is kept and the
            			// height is derived from the available width. For a 200x100 drawable and
            			// 300 px of width, nh is 150, and the height is forced to 150 plus the
            			// vertical padding.
            			final double nw = totalWidth;
            			final double nh = nw * drawable.getIntrinsicHeight() / origWidth;
            			final int newWidthMes = widthMeasureSpec;
            			final int newHeightMes = MeasureSpec.makeMeasureSpec((int)(nh + 0.5) + yPadding, MeasureSpec.EXACTLY);
            			
    					super.onMeasure(newWidthMes, newHeightMes);
            		}
            		else
            		{
              			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            		}
         		}
         		else if (this.adjustHeight)
         		{
            		final double origHeight = drawable.getIntrinsicHeight();
            		if (origHeight > 0)
            		{
            			// Mirror of the width case: the height spec is kept and the width is set
            			// to the height times the drawable's width-to-height ratio.
            			final double nh = totalHeight;
            			final double nw = nh * drawable.getIntrinsicWidth() / origHeight;
            			final int newWidthMes = MeasureSpec.makeMeasureSpec((int)(nw + 0.5) + xPadding, MeasureSpec.EXACTLY);
            			final int newHeightMes = heightMeasureSpec;
            			
    					super.onMeasure(newWidthMes, newHeightMes);
            		}
            		else
            		{
              			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            		}
         		}
         		else
          		{
    				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
         		}
     		}
 		}
    	else
    	{
    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	}
    }
}
