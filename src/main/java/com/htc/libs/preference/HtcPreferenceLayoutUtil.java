/*
 * Translates platform preference layout ids into this app's own layouts. Two parallel arrays pair
 * each framework layout name with a local layout id. The first getLayout call with a context and
 * positive id resolves those names into a shared static map, and later calls look ids up in it.
 */
package com.htc.libs.preference;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseIntArray;

import com.htc.updater.R;

/**
 * The util class for get the Preference LayoutId
 *
 */
public class HtcPreferenceLayoutUtil {

	/**
	 * Order must match htcLauyoutIds; the entries at the same index form one mapping.
	 */
	private static String[] googleLayoutNames = {
		"preference", "preference_holo", "preference_information_holo",
		"preference_material", "preference_information_material",
		"preference_category_material", "preference_category", "preference_category_holo",
		"preference_dialog_edittext", "preference_dialog_edittext_material",
		//for preferference_child
		"preference_child_holo","preference_child", "preference_child_material",
		//for widget
		"preference_widget_switch", "preference_widget_checkbox"};

	private static int[] htcLauyoutIds = {
		R.layout.preference, R.layout.preference, R.layout.preference,
		R.layout.preference, R.layout.preference,
		R.layout.preference_category_holo, R.layout.preference_category_holo,
		R.layout.preference_category_holo,
		R.layout.preference_dialog_edittext, R.layout.preference_dialog_edittext,
		//for preferference_child
		R.layout.preference_child,R.layout.preference_child,R.layout.preference_child,
		//for widget
		R.layout.preference_widget_switch, R.layout.preference_widget_checkbox
		};

	// Maps framework layout ids to the matching HTC layout ids, built lazily
	private static SparseIntArray mappingArray;
	public static int getLayout(Context context, int id) {
		int newId = id;
		// A null context or non-positive id is returned as given, and the map is not built.
		if (context != null && id > 0) {
			if (mappingArray == null) {
				mappingArray = new SparseIntArray(googleLayoutNames.length);
				Resources res = context.getResources();
				for (int index=0; index < googleLayoutNames.length; index++) {
					// Names this platform lacks resolve to 0 and are skipped.
					int gId = res.getIdentifier(googleLayoutNames[index], "layout", "android");
					if (gId != 0) {
						mappingArray.put(gId, htcLauyoutIds[index]);
					}
				}
			}
			// Ids with no mapping, such as an app's own layout, come back unchanged.
			newId = mappingArray.get(id, id);
		}
		return newId;
	}
}
