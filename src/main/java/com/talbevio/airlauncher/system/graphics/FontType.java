/*
 * Holds a font asset path and an alternate path used for some languages. A null or empty main path
 * marks the font as native, and callers then use the system typeface instead of loading an asset.
 */
package com.talbevio.airlauncher.system.graphics;

import java.util.Locale;

public class FontType {

	private boolean nativeFont = false;
	private String fontPath;
	private String utfPath;

	public FontType(String adress) {
		fontPath = adress;
		utfPath = adress;
		if(fontPath == null || fontPath.isEmpty()) {
			nativeFont = true;
		}
	}

	public FontType(String adress, String adress_utf) {
		fontPath = adress;
		utfPath = adress_utf;
		if(fontPath == null || fontPath.isEmpty()) {
			nativeFont = true;
		}
	}

	public String getfontPath() {
		return fontPath;
	}

	/**
	 * Languages ru, uk and ua get the alternate path; any other language, or a null locale, gets
	 * the main path.
	 */
	public String getfontPath(Locale lc) {
		if(lc != null) {
			String currentLang = lc.getLanguage();
			if ((currentLang.equals("ru") || currentLang.equals("uk") || currentLang.equals("ua")) ) {
				return utfPath;
			}
		}
		return fontPath;
	}

	public void setNative(boolean nativefontIsInstall) {
		this.nativeFont = nativefontIsInstall;
	}

	public boolean isNativeFont() {
		return nativeFont;
	}
}
