package com.htc.wrap.com.htc.customization;

public class HtcWrapCustomizationManager {
	/**
	 * Codes for the int type argument of getCustomizationReader, one for each reader format.
	 */
	public static final int READER_TYPE_XML = 1;
	public static final int READER_TYPE_BINARY = 2;

	public HtcWrapCustomizationManager() { throw new RuntimeException("Stub!"); }

	/**
	 * readCID() returns with CID.
	 */
	public String readCID() { throw new RuntimeException("Stub!"); }
	public HtcWrapCustomizationReader getCustomizationReader(String name, int type, boolean isCustomized) { throw new RuntimeException("Stub!"); }
	public int getStatus() { throw new RuntimeException("Stub!"); }
}
