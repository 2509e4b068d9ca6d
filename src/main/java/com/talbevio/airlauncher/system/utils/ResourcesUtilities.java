/*
 * Looks up app resources by name and type through Resources.getIdentifier in this app's package,
 * and wraps the common value getters. getIdentifier gives 0 for an unknown name. The getters that
 * check for a positive id turn that 0 into null, false or 0, while the drawable and color getters
 * pass the id on without checking it.
 */
package com.talbevio.airlauncher.system.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.UnsupportedEncodingException;

public class ResourcesUtilities {

	/**
	 * Every other lookup here goes through this method; resType is the resource type name, such as
	 * string or drawable.
	 */
	public static int getResIdByStrId(Context c, String id, String resType) {
		return c.getResources().getIdentifier(id, resType, c.getPackageName());
	}
	
	public static int getResId(Context c, String idName) {
		return getResIdByStrId(c, idName, "id");
	}
	
	public static int getArrayId(Context c, String idName) {
		return getResIdByStrId(c, idName, "array");
	}

    public static int getDrawableResId(Context c, String id) {
		return getResIdByStrId(c, id, "drawable");
	}

    public static Drawable getDrawableRes(Context c, String id) {
        Resources res = c.getResources();
        return res.getDrawable(getDrawableResId(c, id));
    }

    public static int getColorRes(Context c, String id) {
        return c.getResources().getColor(getResIdByStrId(c, id, "color"));
    }

    public static int getStringResId(Context c, String idName) {
		return getResIdByStrId(c, idName, "string");
	}

    /**
     * Returns null when the name is unknown, and an empty string if getString gives null.
     */
    public static String getResStringByStrId(Context c, String id) {
        String text = null;
        int resId = getResIdByStrId(c, id, "string");
        if (resId > 0) {
            text = c.getString(resId);

            if (text == null) {
                text = "";
            }

            try {
                // Encodes with the platform default charset and decodes as UTF-8; on Android the
                // default is UTF-8, so the text comes back unchanged.
                text = new String(text.getBytes(), "UTF-8");
                Log.i("text", text);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return text;
    }

	/**
	 * Gives null, not an empty array, when no array has that name.
	 */
	public static String[] getResStringArrayByStrId(Context c, String id) {
		int resId = getArrayId(c, id);
		if (resId > 0) {
			return c.getResources().getStringArray(resId);
		}
		
		return null;
	}
	
	public static int getLayoutResId(Context c, String idName) {
		return getResIdByStrId(c, idName, "layout");
	}
	
	public static int getXMLResId(Context c, String idName) {
		return getResIdByStrId(c, idName, "xml");
	}
	
	public static int getRawResId(Context c, String idName) {
		return getResIdByStrId(c, idName, "raw");
	}
	
	public static int getBoolResId(Context c, String idName) {
		return getResIdByStrId(c, idName, "bool");
	}
	
	/**
	 * An unknown name reads as false, which cannot be told apart from a stored false.
	 */
	public static boolean getBoolValue(Context c, String id) {
		int resId = getBoolResId(c, id);
		if (resId > 0) {
			return c.getResources().getBoolean(resId);
		}
		return false;
	}
	
	public static int getIntegerId(Context c, String idName) {
		return getResIdByStrId(c, idName, "integer");
	}
	
	/**
	 * An unknown name gives 0, the same as a stored 0.
	 */
	public static int getResInteger(Context c, String id) {
		int resId = getIntegerId(c, id);
		if (resId > 0) {
			return c.getResources().getInteger(resId);
		}
		
		return 0;
	}
	
	public static int getStyleId(Context c, String idName) {
		return getResIdByStrId(c, idName, "style");
	}
}
