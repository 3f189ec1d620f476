/*
 * Measures an ImageView so that it keeps the drawable's proportions, and can cap that size at a
 * fraction of a chosen ancestor's size. The constructor reads the ratio flags, the ancestor id and
 * the two fractions from XML attributes into final fields. onMeasure first reduces the space it
 * may use by that ancestor cap, then scales the drawable's intrinsic size to fit. If no rule
 * applies, it falls back to the normal ImageView measurement.
 */
package com.Telvalin;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that maintains the width and/or height ratio
 * of the enclosed drawable.
 * <p>
 * The maximum allowed width and/or height can be limited to a ratio
 * of the size of an enclosing parent with a given id.
 */
public class AspectRatioImageView extends ImageView
{
    /**
     * Flag for keeping width/height ratio.
     */
    private final boolean keepWidthRatio;
    /**
     * Set from bit 2 of the aspectRatio attribute. When both flags are set, the drawable is scaled
     * to fit inside both dimensions.
     */
    private final boolean keepHeightRatio;

    /**
     * Ratio parent to use to limit size.
     */
    private final double widthRatio;
    /**
     * Fraction of the ancestor's height used as the cap; it only has an effect when parentId is
     * set.
     */
    private final double heightRatio;

    /**
     * Id of parent to limit size to, -1 if none.
     */
    private final int parentId;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        // Passes a defStyle of 0, so only the XML attributes and the theme supply values.
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // Attribute indexes: 0 ratio flags, 1 height ratio, 2 parent id, 3 width ratio.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 keeps the width ratio and bit 2 keeps the height ratio, so a value of 3 sets both;
        // the attribute defaults to 0, which sets neither.
        this.keepWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatio, 0) & 1) == 1;
        this.keepHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectRatio, 0) & 2) == 2;
        // The default of -1 means no ancestor limit; onMeasure tests for exactly this value.
        this.parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
        this.widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
        this.heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
        // The TypedArray must be recycled only after every value has been copied into the final
        // fields.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // Get padding.
        final int padWidth = getPaddingLeft() + getPaddingRight();
        final int padHeight = getPaddingTop() + getPaddingBottom();

        // Get total allowed size.
        double totalWidth = MeasureSpec.getSize(widthMeasureSpec) - padWidth;
        double totalHeight = MeasureSpec.getSize(heightMeasureSpec) - padHeight;

        // See if supposed to maintain size ratio to parent,
        // and if so then calculate maximum allowed size.
        if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
        {
            double maxWidth = -1;
            double maxHeight = -1;

            ViewParent viewParent = getParent();
            // Walks up the ancestors until one has the id. The walk stops at the first parent that
            // is not a View, and then no cap is applied.
            while (viewParent instanceof View)
            {
                final View parent = (View)viewParent;
                if (parent.getId() == parentId)
                {
                    final ViewGroup.LayoutParams params = parent.getLayoutParams();
                    if (params != null)
                    {
                        // A positive layout width is a fixed size. Otherwise (match_parent or
                        // wrap_content) the ancestor's last measured width is used, which can
                        // still be 0 before it is first measured. Example: width 400, ratio 0.5,
                        // padding 20 gives maxWidth 180.
                        if (params.width > 0)
                        {
                            maxWidth = params.width * widthRatio - padWidth;
                        }
                        else
                        {
                            maxWidth = parent.getMeasuredWidth() * widthRatio - padWidth;
                        }
                        if (params.height > 0)
                        {
                            maxHeight = params.height * heightRatio - padHeight;
                        }
                        else
                        {
                            maxHeight = parent.getMeasuredHeight() * heightRatio - padHeight;
                        }
                        // A cap that is not positive, such as one from an unmeasured ancestor, is
                        // ignored and the full spec size is kept.
                        if (maxWidth > 0 && totalWidth > maxWidth)
                        {
                            totalWidth = maxWidth;
                        }
                        if (maxHeight > 0 && totalHeight > maxHeight)
                        {
                            totalHeight = maxHeight;
                        }
                    }
                    // Only the nearest ancestor with the id is used.
                    break;
                }
                viewParent = parent.getParent();
            }
        }

        final Drawable currentDrawable = getDrawable();
        if (currentDrawable != null)
        {
            if (keepWidthRatio && keepHeightRatio)
            {
                double drawableWidth = currentDrawable.getIntrinsicWidth();
                double drawableHeight = currentDrawable.getIntrinsicHeight();

                if (drawableWidth > 0 && drawableHeight > 0)
                {
                    // These locals hide the widthRatio/heightRatio fields. Here they are the scale
                    // factors that fit the drawable into the space. Math.abs keeps them positive
                    // when padding is larger than the spec size.
                    final double widthRatio = Math.abs(totalWidth / drawableWidth);
                    final double heightRatio = Math.abs(totalHeight / drawableHeight);

                    // Taking the smaller scale fits the drawable in both dimensions. Example: a
                    // 200x100 drawable in 300x300 gives scales 1.5 and 3, so 1.5 is used and the
                    // content is 300x150.
                    final double ratio = Math.min(widthRatio, heightRatio);
                    drawableWidth *= ratio;
                    drawableHeight *= ratio;
                    // Both specs are EXACTLY, so the superclass accepts the computed size; the +.5
                    // rounds to the nearest pixel.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(drawableWidth + .5) + padWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)(drawableHeight + .5) + padHeight, MeasureSpec.EXACTLY));
                    return;
                }
            }
            else if (keepWidthRatio)
            {
                final double drawableWidth = currentDrawable.getIntrinsicWidth();
                if (drawableWidth > 0)
                {
                    final double drawableHeight = currentDrawable.getIntrinsicHeight();
                    // The height follows the width. Example: width 300 with a 200x100 drawable
                    // gives height 150. The width keeps its original measure mode.
                    final double height = totalWidth * drawableHeight / drawableWidth;

                    super.onMeasure(MeasureSpec.makeMeasureSpec((int)(totalWidth + .5) + padWidth, widthMode),
                        MeasureSpec.makeMeasureSpec((int)(height + .5) + padHeight, MeasureSpec.EXACTLY));
                    return;
                }
            }
            else if (keepHeightRatio)
            {
                final double drawableHeight = currentDrawable.getIntrinsicHeight();
                if (drawableHeight > 0)
                {
                    final double drawableWidth = currentDrawable.getIntrinsicWidth();
                    // The width follows the height in the same way, and the height keeps its
                    // original measure mode.
                    final double width = totalHeight * drawableWidth / drawableHeight;

                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(width + .5) + padWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)(totalHeight + .5) + padHeight, heightMode));
                    return;
                }
            }
        }

        // Reached when there is no drawable, no flag is set, or the needed intrinsic size is not
        // positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
