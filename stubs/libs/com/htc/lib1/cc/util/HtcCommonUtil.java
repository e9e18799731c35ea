// Stand-in for the UI library's theme helper (com.htc.lib1.cc.util.HtcCommonUtil). There is no theme
// engine: observers are kept in a registry and told when notifyChange is called, colours come from
// the context's theme and the theme id is the app's own.
package com.htc.lib1.cc.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HtcCommonUtil {

    public interface ThemeChangeObserver {
        void onThemeChange(int type);
    }

    private static final Map<Integer, List<ThemeChangeObserver>> sObservers = new HashMap<>();

    public static synchronized void registerThemeChangeObserver(Context context, int type, ThemeChangeObserver observer) {
        List<ThemeChangeObserver> list = sObservers.get(type);
        if (list == null) sObservers.put(type, list = new ArrayList<>());
        if (!list.contains(observer)) list.add(observer);
    }

    public static synchronized void unregisterThemeChangeObserver(int type, ThemeChangeObserver observer) {
        List<ThemeChangeObserver> list = sObservers.get(type);
        if (list != null) list.remove(observer);
    }

    /** Tells the observers registered for this type that its theme changed. */
    public static void notifyChange(Context context, int type) {
        List<ThemeChangeObserver> list;
        synchronized (HtcCommonUtil.class) {
            list = sObservers.containsKey(type) ? new ArrayList<>(sObservers.get(type)) : new ArrayList<>();
        }
        for (ThemeChangeObserver observer : list) observer.onThemeChange(type);
    }

    /** The context's own theme is the theme; there are no extra theme resources to load. */
    public static void initTheme(Context context, int type) {
    }

    /** The common resources follow the configuration on their own. */
    public static void updateCommonResConfiguration(Context context) {
    }

    /** No textures: callers fall back to the theme colour. */
    public static Drawable getCommonThemeTexture(Context context, int type) {
        return null;
    }

    /** The theme's primary colour (dark grey when the theme has none). */
    public static int getCommonThemeColor(Context context, int type) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return Color.DKGRAY;
    }

    /** The app's theme, or the framework's light Material theme when it has none. */
    public static int getHtcThemeId(Context context, int type) {
        int theme = context.getApplicationInfo().theme;
        return theme != 0 ? theme : android.R.style.Theme_Material_Light;
    }
}
