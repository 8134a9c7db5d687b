// Stand-in for Google Maps' BitmapDescriptor: a marker image that is never drawn.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
