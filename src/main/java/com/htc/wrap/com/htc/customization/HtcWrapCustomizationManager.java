/*
 * Holds one HtcCustomizationManager created in the constructor and forwards each call to it,
 * wrapping any customization reader it returns in an HtcWrapCustomizationReader.
 */
package com.htc.wrap.com.htc.customization;

import com.htc.customization.HtcCustomizationManager;

public class HtcWrapCustomizationManager {
	public static final int READER_TYPE_XML = 1;
	public static final int READER_TYPE_BINARY = 2;

	private final HtcCustomizationManager mManager;

	public HtcWrapCustomizationManager() { mManager = new HtcCustomizationManager(); }

	/**
	 * readCID() returns with CID.
	 */
	public String readCID() { return mManager.readCID(); }
	public HtcWrapCustomizationReader getCustomizationReader(String name, int type, boolean isCustomized) {
		// Each call builds a new wrapper around whatever reader the manager returns; the wrapper
		// stores it without checking for null.
		return new HtcWrapCustomizationReader(mManager.getCustomizationReader(name, type, isCustomized));
	}
	public int getStatus() { return mManager.getStatus(); }
}
