/*
 * Handles the openMenuItem event. The second URL component names a drawer section, which
 * executeWithContext maps to a LeftMenuItem and passes to MainActivity.clickedMenu; nothing
 * happens unless the fragment's activity is a MainActivity.
 */
package com.ralnoren.android.io.event;

import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.NavigationDrawerActivity;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;

import java.util.Locale;

public class EventOpenMenuItem extends Event {
	private String menu;

	public EventOpenMenuItem(String[] urlComponents) {
		super(urlComponents);
	}

	/**
	 * Needs at least two components with openMenuItem first, and any components beyond the second
	 * are ignored.
	 */
	public static boolean canReadUrlComponents(String[] urlComponents) {
		return urlComponents != null && urlComponents.length >= 2 && urlComponents[0].equals("openMenuItem");
	}

	@Override
	public void executeWithContext(AbstractBaseFragment fragment) {
		if (fragment == null || fragment.getActivity() == null || !(fragment.getActivity() instanceof MainActivity)) return;

		// Unknown names keep NONE, which is still passed to clickedMenu.
		NavigationDrawerActivity.LeftMenuItem menuItem = NavigationDrawerActivity.LeftMenuItem.NONE;

		// readUrlComponents must have set menu first, because a switch on a null String throws
		// NullPointerException.
		switch (menu) {
			case "movies":
				menuItem = NavigationDrawerActivity.LeftMenuItem.MOVIES;
				break;
			case "series":
				menuItem = NavigationDrawerActivity.LeftMenuItem.SERIES;
				break;
			case "kids":
				menuItem = NavigationDrawerActivity.LeftMenuItem.KIDS;
				break;
			case "whatson":
				menuItem = NavigationDrawerActivity.LeftMenuItem.WHATSON;
				break;
			case "settings":
				menuItem = NavigationDrawerActivity.LeftMenuItem.SETTINGS;
				break;
			case "subscribe":
				menuItem = NavigationDrawerActivity.LeftMenuItem.SUBSCRIBE;
				break;
			case "topmovies":
				menuItem = NavigationDrawerActivity.LeftMenuItem.MOVIES_TOPLIST;
				break;
			case "documentaries":
				menuItem = NavigationDrawerActivity.LeftMenuItem.DOCUMENTARIES;
				break;
			case "entertainment":
				menuItem = NavigationDrawerActivity.LeftMenuItem.ENTERTAINMENT;
				break;
			case "reality":
				menuItem = NavigationDrawerActivity.LeftMenuItem.REALITY;
				break;
			case "sport":
				menuItem = NavigationDrawerActivity.LeftMenuItem.SPORTS;
				break;
		}
		((MainActivity) fragment.getActivity()).clickedMenu(menuItem);
	}

	@Override
	public void readUrlComponents(String[] urlComponents) {
		if (urlComponents == null || urlComponents.length < 2) return;
		// Locale.ROOT keeps matching independent of the device language. MOVIES becomes movies
		// everywhere, while a Turkish locale would turn KIDS into a dotless form that no case
		// matches.
		menu = urlComponents[1].toLowerCase(Locale.ROOT);
	}
}
