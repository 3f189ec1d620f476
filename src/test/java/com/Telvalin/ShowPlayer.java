package com.Telvalin;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The README's start example, not a test: starts the player screen as the launcher does, with
 * the stand-in stream host running, lets the services answer and prints what the screen shows
 * (on a screen tall enough for every row).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ShowPlayer
{
    @Test
    public void show() throws Exception
    {
        // The host runs before the activity starts, so the services have something to answer from.
        AppHost host = new AppHost();
        try
        {
            Audio546061 screen = Robolectric.buildActivity(Audio546061.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
            host.settle();
            System.out.println("== " + screen.getTitle());
            System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
            RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
            // getChildCount counts only laid-out rows, which is why the screen is made tall enough
            // for every row.
            for (int i = 0; i < rows.getChildCount(); i++)
            {
                System.out.println(" - " + ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText()
                    + ": " + ((TextView) rows.getChildAt(i).findViewById(R.id.row_description)).getText());
            }
        }
        finally
        {
            // Stopped in finally, so a failing setup leaves no host running.
            host.stop();
        }
    }
}
