// Stand-in for the Facebook SDK's AppInviteContent: the app link of an invitation.
package com.facebook.share.model;

public class AppInviteContent {

	private final String applinkUrl;

	private AppInviteContent(Builder builder) {
		this.applinkUrl = builder.applinkUrl;
	}

	public static class Builder {

		private String applinkUrl;

		public Builder setApplinkUrl(String applinkUrl) {
			this.applinkUrl = applinkUrl;
			return this;
		}

		public AppInviteContent build() {
			return new AppInviteContent(this);
		}
	}
}
