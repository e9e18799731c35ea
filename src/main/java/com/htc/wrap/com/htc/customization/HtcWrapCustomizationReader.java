/*
 * Forwards each typed read to the HtcCustomizationReader given at construction, passing the key
 * and default value through unchanged and returning that reader's result directly.
 */
package com.htc.wrap.com.htc.customization;

import com.htc.customization.HtcCustomizationReader;

public class HtcWrapCustomizationReader {

	/**
	 * Final, so it is set once and every read goes to the same underlying reader.
	 */
	private final HtcCustomizationReader mReader;

	public HtcWrapCustomizationReader(HtcCustomizationReader reader) { mReader = reader; }

	public int readInteger(String type,int defaultNum) { return mReader.readInteger(type,defaultNum); }
	public String readString(String name,String defaultString) { return mReader.readString(name,defaultString); }
	/**
	 * Uses boxed Boolean in both directions, so a null default can pass through, unlike
	 * readBoolean.
	 */
	public Boolean readNullableBoolean(String name, Boolean defaultBoolean) { return mReader.readNullableBoolean(name, defaultBoolean); }
	public boolean readBoolean(String name, boolean defaultBoolean) { return mReader.readBoolean(name, defaultBoolean); }
	public byte readByte(String name, byte defaultByte) { return mReader.readByte(name, defaultByte); }
	public int[] readIntArray(String name,int[] defaultIntArray) { return mReader.readIntArray(name,defaultIntArray); }
	public String[] readStringArray(String name,String[] defaultStringArray) { return mReader.readStringArray(name,defaultStringArray); }
}
