// Stand-in for Google Maps: holds the visible region computed by the GoogleMap stand-in.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public class Projection {

	private final VisibleRegion visible_region;

	Projection(VisibleRegion visible_region) {
		this.visible_region = visible_region;
	}

	public VisibleRegion getVisibleRegion() {
		return visible_region;
	}
}
