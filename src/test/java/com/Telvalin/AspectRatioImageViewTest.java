package com.Telvalin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    // Offers 300 x 300 at most to a view with a drawable of the given size in parent.
    private static AspectRatioImageView measured(FrameLayout parent, AttributeSet attrs, int drawableWidth, int drawableHeight)
    {
        // Each call makes a new view, so the attributes of earlier calls do not carry over.
        AspectRatioImageView view = new AspectRatioImageView(parent.getContext(), attrs);
        view.setImageDrawable(new BitmapDrawable(parent.getResources(), Bitmap.createBitmap(drawableWidth, drawableHeight, Bitmap.Config.ARGB_8888)));
        parent.addView(view);
        // The spec allows up to 300 x 300, which is more than the parent's limits. Any smaller
        // size therefore comes from those limits.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        return view;
    }

    @Test
    public void keepsDrawableRatioWithinParentLimit()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(activity);
        // The parentId attribute in the tests names this id, so the view takes its limits from
        // this layout.
        parent.setId(android.R.id.content);
        // A 200 x 400 parent: with a ratio of 0.5 this gives a width limit of 100 and a height
        // limit of 200.
        parent.setLayoutParams(new ViewGroup.LayoutParams(200, 400));

        // The parent's 200 x (400 * 0.5) limit leaves 200 x 200; a 2:1 drawable fills 200 x 100.
        AspectRatioImageView view = measured(parent, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectRatio, "width|height")
            .addAttribute(R.attr.heightRatio, "0.5")
            .addAttribute(R.attr.parentId, "@android:id/content")
            .build(), 100, 50);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // Width ratio alone: the parent's 200 * 0.5 limit caps the width too, not only the height it yields.
        view = measured(parent, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectRatio, "width")
            .addAttribute(R.attr.widthRatio, "0.5")
            .addAttribute(R.attr.parentId, "@android:id/content")
            .build(), 400, 200);
        // 200 * 0.5 = 100 wide. The 400 x 200 drawable is 2:1, so the view is 50 high.
        assertEquals(100, view.getMeasuredWidth());
        assertEquals(50, view.getMeasuredHeight());

        // A parent id that no ancestor in the window has leaves the size as offered.
        view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
            .addAttribute(R.attr.heightRatio, "0.5")
            .addAttribute(R.attr.parentId, "@android:id/list")
            .build());
        // As the content view, the view sits inside the window's android.R.id.content frame but
        // under no view with the list id.
        activity.setContentView(view);
        // An exact 300 spec leaves the view no room to choose a size, so only a ratio could change
        // the height.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY));
        assertEquals(300, view.getMeasuredHeight());
    }
}
