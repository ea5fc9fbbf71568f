package com.alvatec.pocketpush;

import android.app.Activity;
import android.view.View;

public class ImageMap extends Page {
    private View mView;
    
    ImageMap(PageInterface.Parent parent, Activity activity, String id) {
	super(parent, activity, id);
    }

    public View getView() {
	return mView;
    }
}
