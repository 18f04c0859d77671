/*
 * Stateless static helpers for custom drawing and UI: they measure text with a Paint, convert
 * dimension units to pixels, dismiss a tagged dialog fragment, show or hide the soft keyboard and
 * report the default display size.
 */
package com.cyrobex.tdlink.o2.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.HashMap;

public class GuiUtils {
	/**
	 * With ascent -20 and descent 5, the result is |-15| = 15, the ascent magnitude less the
	 * descent.
	 */
	public static float calTextHeight(Paint paint) {
		Paint.FontMetrics fm = paint.getFontMetrics();
		return Math.abs(fm.ascent + fm.descent);
	}
	
	public static float calTextWidth(String text, Paint paint) {
		return paint.measureText(text);
	}
	
	/**
	 * type is a TypedValue COMPLEX_UNIT constant; for example, 16 in COMPLEX_UNIT_DIP at density
	 * 2.0 gives 32 pixels.
	 */
	public static float convertTypeValueToPixel(Context c, float typeValue, int type) {
		return TypedValue.applyDimension(type, typeValue, c.getResources().getDisplayMetrics());
	}
	
	/**
	 * dismissAllowingStateLoss avoids an exception after state is saved, and
	 * executePendingTransactions removes the fragment at once, so a later lookup by the same tag
	 * finds nothing.
	 */
	public static void dismissDialogFragment(FragmentManager fragmentManager, final String tag) {
		final DialogFragment f = (DialogFragment) fragmentManager.findFragmentByTag(tag);
		if (f != null) {
			f.dismissAllowingStateLoss();
			fragmentManager.executePendingTransactions();
		}
	}
	
	public static void setKeypadVisibility(Context c, EditText e, int visibility) {
		InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Visibility values other than these three leave the keyboard unchanged.
		switch (visibility) {
			case View.VISIBLE: {
				imm.showSoftInput(e, InputMethodManager.SHOW_IMPLICIT);
				break;
			}
			case View.INVISIBLE:
			case View.GONE: {
				imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
				break;
			}
		}
	}
	
	/**
	 * Does the same as the EditText overload for any View.
	 */
	public static void setKeypadVisibility(Context c, View e, int visibility) {
		InputMethodManager imm = (InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		switch (visibility) {
			case View.VISIBLE: {
				imm.showSoftInput(e, InputMethodManager.SHOW_IMPLICIT);
				break;
			}
			case View.INVISIBLE:
			case View.GONE: {
				imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
				break;
			}
		}
	}
	
	/**
	 * Uses getSize from API 13 onward and the older width and height getters before it, returning
	 * pixels under the keys SCREEN_WIDTH and SCREEN_HEIGHT.
	 */
	@SuppressLint("NewApi")
	public static HashMap<String, Integer> getScreenResolution(Context c) {
		int screenWidth = 0;
		int screenHeight = 0;
		
		Point size = new Point();
		WindowManager wm = ((WindowManager)(c.getSystemService(Context.WINDOW_SERVICE)));
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			wm.getDefaultDisplay().getSize(size);
			screenWidth = size.x;
			screenHeight = size.y;
		} else {
			Display display = wm.getDefaultDisplay();
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
		}
		
		HashMap<String, Integer> data = new HashMap<String, Integer>();
		data.put("SCREEN_WIDTH", screenWidth);
		data.put("SCREEN_HEIGHT", screenHeight);
		
		return data;
	}
}
