// Stand-in for the Facebook SDK's AppInviteDialog: no Facebook behind it, so it never shows.
package com.facebook.share.widget;

import android.support.v4.app.Fragment;

import com.facebook.share.model.AppInviteContent;

public class AppInviteDialog {

	private AppInviteDialog() {
	}

	public static boolean canShow() {
		return false;
	}

	public static void show(Fragment fragment, AppInviteContent content) {
	}
}
