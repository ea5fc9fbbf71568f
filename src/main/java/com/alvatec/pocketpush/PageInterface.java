/*
 * Contract between a host activity and the page it displays: the host forwards view, key,
 * lifecycle and saved-state calls, and the page reaches back through Parent.
 */
package com.alvatec.pocketpush;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

interface PageInterface {

	interface Parent {

		void lockChild(boolean lock);
	}

	View getView();

	boolean onKeyDown(int keyCode, KeyEvent event);

	void onPause();

	void onResume();

	void onSaveInstanceState(Bundle savedInstanceState);

	void onRestoreInstanceState(Bundle savedInstanceState);

	void overrideBGColor(int bgColor);

	void overrideOptions();

	boolean showOptions();

	boolean showOptionsMenu();
}
