// Stand-in for Google Maps: a marker icon, kept as a resource id or a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public class BitmapDescriptor {

	public final int resource_id;
	public final Bitmap bitmap;

	BitmapDescriptor(int resource_id, Bitmap bitmap) {
		this.resource_id = resource_id;
		this.bitmap = bitmap;
	}
}
