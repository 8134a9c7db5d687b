// Stand-in for Google Maps' BitmapDescriptorFactory: nothing is drawn, so the image is not loaded.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	/**
	 * The resource id is ignored and nothing is loaded, unlike Google Maps, which builds the image
	 * from that resource.
	 */
	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor();
	}
}
