package com.Telvalin;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content and the toolbar, and calls the hooks
 * a screen fills (content, toolbar colours, ads, analytics, parent screen) in turn.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	protected abstract void setContentView();
	protected abstract boolean isParentReachable();
	public abstract String[] getParentClassNamesArray();
	protected abstract String getActivityTitleForAnalytics();
	protected abstract String getActivityTypeForAnalytics();
	protected abstract boolean getHandleCustomWindowColor();
	protected abstract boolean isToolbarEnabled();
	protected abstract boolean isDetailActivity();

	/**
	 * Called once the toolbar's colours are known; -1 where a colour is not set.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int textColor)
	{
	}

	/**
	 * Called a moment after the screen shows, when ads may be loaded.
	 */
	public void onDelayedAdLoad()
	{
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null)
		{
			if(!isToolbarEnabled())
				actionBar.hide();
			actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
		if(getHandleCustomWindowColor())
			getWindow().setStatusBarColor(ThemeUtils.getColorAttr(this, R.attr.colorPrimaryDark));
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		onToolbarSwatchReady(-1, -1);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Log.i("Analytics", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				onDelayedAdLoad();
			}
		});
	}

	protected void setToolbarTitle(int titleResId)
	{
		setTitle(titleResId);
	}

	/**
	 * Finishes the options menu of a screen that has inflated its own items.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showSearch)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == android.R.id.home)
		{
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Tells whether a screen's parent screen is in the app.
	 */
	public static class ParentChecker
	{
		public boolean isReachable(AndromoActivity activity, String theme)
		{
			for(String className : activity.getParentClassNamesArray())
			{
				try
				{
					if(Activity.class.isAssignableFrom(Class.forName(className)))
						return true;
				}
				catch(ClassNotFoundException e)
				{
				}
			}
			return false;
		}
	}
}
