/*
 * Static helpers that adjust Android UI widgets, mostly by reaching private framework fields and
 * methods through reflection. The reflective helpers catch lookup failures and log or print them
 * rather than throwing, so a member missing on a given platform build leaves the UI unchanged.
 * enableActionBarBack keeps three static fields across calls to remember whether the support
 * activity class exists and which reflected methods it has already found.
 * setTabLayoutIndicatorWidth defers its work with post, so widths are read after the tabs have
 * been laid out.
 */
package cn.velvirio.sc_uni_app.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class UIUtils {
	
	/**
	 * Set once Class.forName cannot find the support ActionBarActivity class, so later calls skip
	 * that lookup; nothing resets it.
	 */
	private static boolean noActionBarActivity = false;
	/**
	 * Looked up on first use and reused by every later call.
	 */
	private static Method ABA_getSupportActionBar;
	/**
	 * Resolved on the concrete class of the first non-null support action bar; getDeclaredMethod
	 * only sees methods declared by that exact class.
	 */
	private static Method AB_setDisplayHomeAsUpEnabled;
	
	/**
	 * Inflates with attachToRoot false, so group supplies layout params but the returned view is
	 * not added to it; the caller must add it.
	 */
	public static View loadView(Context context,ViewGroup group,int resId){
		return ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(resId, group,false);
	}
	
	/**
	 * this method sets whether menu icons are visible
	 * */
	public static void setMenuIconEnabled(Menu menu, boolean enabled){
		// Invokes the hidden MenuBuilder.setOptionalIconsVisible on menu; if menu is not a
		// MenuBuilder, invoke throws and the catch only logs it.
		try{
			Method method = Class.forName("com.android.internal.view.menu.MenuBuilder")
                    .getDeclaredMethod("setOptionalIconsVisible", boolean.class);
            method.setAccessible(true);            
            method.invoke(menu, enabled);
		}catch(Exception e){
			Log.e("UIUtils", e.getMessage(), e);
		}        
	}
	
	/**
	 * pretends the device has no permanent menu key so the overflow menu shows in the action bar
	 * */
	public static void setActionBarMenu(Context context,boolean show){
		try{
			ViewConfiguration config = ViewConfiguration.get(context);
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			// getDeclaredField throws NoSuchFieldException instead of returning null, so a missing
			// field ends in the catch.
			if(menuKeyField != null){
				menuKeyField.setAccessible(true);
				// Writing !show means show=true makes the configuration report no permanent menu
				// key.
				menuKeyField.setBoolean(config, !show);
			}
		}catch(Exception e){
			Log.e("UIUtils", e.getMessage(), e);
		}
	}
	
	/**
	 * Shorthand that turns the up arrow on.
	 */
	public static void enableActionBarBack(Activity activity){
		enableActionBarBack(activity,true);
	}
	
	@SuppressLint("NewApi")
	public static void enableActionBarBack(Activity activity,boolean enable){
		try{
			// The framework action bar exists only from HONEYCOMB on, and may still be null for
			// activities without one.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB && activity.getActionBar()!=null){
				activity.getActionBar().setDisplayHomeAsUpEnabled(enable);
			}
			// Then also updates the support library action bar, reached by reflection, so one call
			// can change both bars.
			if(!noActionBarActivity){
				
				Class cls = null;
				try {
					cls = Class.forName("android.support.v7.app.ActionBarActivity");
				} catch (ClassNotFoundException e) {
					noActionBarActivity = true;
				}
				
				// Only ActionBarActivity instances are handled here; other activities are skipped
				// without any log.
				if(cls!=null && cls.isInstance(activity)){
					if(ABA_getSupportActionBar == null){
						ABA_getSupportActionBar = cls.getDeclaredMethod("getSupportActionBar");
					}
					Object actionBar = null;
					if(ABA_getSupportActionBar!=null){
						actionBar = ABA_getSupportActionBar.invoke(activity);
						if(actionBar!=null && AB_setDisplayHomeAsUpEnabled == null){
							AB_setDisplayHomeAsUpEnabled = actionBar.getClass().getDeclaredMethod("setDisplayHomeAsUpEnabled", boolean.class);
						}
					}
					if(AB_setDisplayHomeAsUpEnabled!=null && actionBar!=null){
						AB_setDisplayHomeAsUpEnabled.invoke(actionBar, enable);
					}
				}
			}
		}catch(Exception e){
			Log.e("UIUtils", e.getMessage(), e);
		}
	}
	
	public static void setTabLayoutIndicatorWidth(final TabLayout tabLayout, final int margin){
    	// post queues the runnable on the view's message queue, so it runs later on the UI thread.
    	tabLayout.post(new Runnable() {
			
			@Override
			public void run() {
				try{
					// Treats the first child of the TabLayout as the strip holding one view per
					// tab.
					LinearLayout mTabStrip = (LinearLayout) tabLayout.getChildAt(0);
					for(int i = 0; i<mTabStrip.getChildCount();i++){
						View tabView = mTabStrip.getChildAt(i);
						// Reads each tab view's private mTextView to size the tab to its label.
						Field textViewField = tabView.getClass().getDeclaredField("mTextView");
						textViewField.setAccessible(true);
						TextView mTextView = (TextView) textViewField.get(tabView);
						// Padding is cleared so the tab's width is exactly its label width.
						tabView.setPadding(0, 0, 0, 0);
						int width = mTextView.getWidth();
						// Zero width means the label has not been laid out yet; measure(0, 0)
						// passes UNSPECIFIED specs, giving its natural width.
						if(width == 0){
							mTextView.measure(0, 0);
							width = mTextView.getMeasuredWidth();
						}
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();
						// For a 120 px label and margin 20, the tab is 120 wide with 20 px on each
						// side, 160 px of the strip in all.
						params.width = width;
						params.leftMargin = margin;
						params.rightMargin = margin;
						tabView.setLayoutParams(params);
						tabView.invalidate();
					}
					
				}catch(IllegalAccessException e){
					e.printStackTrace();
				}catch(NoSuchFieldException e){
					e.printStackTrace();
				}
			}
		});
    }
}
