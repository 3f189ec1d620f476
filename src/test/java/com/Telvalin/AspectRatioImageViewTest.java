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
    @Test
    public void keepsDrawableRatioWithinParentLimit()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.aspectRatio, "width|height")
            .addAttribute(R.attr.heightRatio, "0.5")
            .addAttribute(R.attr.parentId, "@android:id/content")
            .build();
        FrameLayout parent = new FrameLayout(activity);
        parent.setId(android.R.id.content);
        parent.setLayoutParams(new ViewGroup.LayoutParams(200, 400));
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
        parent.addView(view);

        // 300 x 300 offered; the parent's 200 x (400 * 0.5) limit leaves 200 x 200; a 2:1 drawable fills 200 x 100.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST));
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());
    }
}
