package com.htc.wrap.com.htc.customization;

import com.htc.customization.HtcCustomizationReader;

public class HtcWrapCustomizationReader {

	public HtcWrapCustomizationReader(HtcCustomizationReader reader) { throw new RuntimeException("Stub!"); }

	public int readInteger(String type,int defaultNum) { throw new RuntimeException("Stub!"); }
	public String readString(String name,String defaultString) { throw new RuntimeException("Stub!"); }
	/**
	 * Boxed Boolean, so unlike readBoolean both the default and the result may be null. Callers
	 * must check for null before unboxing.
	 */
	public Boolean readNullableBoolean(String name, Boolean defaultBoolean) { throw new RuntimeException("Stub!"); }
	public boolean readBoolean(String name, boolean defaultBoolean) { throw new RuntimeException("Stub!"); }
	public byte readByte(String name, byte defaultByte) { throw new RuntimeException("Stub!"); }
	public int[] readIntArray(String name,int[] defaultIntArray) { throw new RuntimeException("Stub!"); }
	public String[] readStringArray(String name,String[] defaultStringArray) { throw new RuntimeException("Stub!"); }
}
