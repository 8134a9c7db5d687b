// Stand-in for the Facebook SDK's CallbackManager: no Facebook behind it.
// Login results are delivered by LoginManager itself, so activity results carry nothing for it.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

	CallbackManager() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public static class Factory {

		public static CallbackManager create() {
			return new CallbackManager();
		}
	}
}
