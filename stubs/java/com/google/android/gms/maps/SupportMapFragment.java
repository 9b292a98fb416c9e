// Stand-in for Google Maps: a fragment whose view is a plain FrameLayout holding a GoogleMap stand-in.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved_state) {
		map = new GoogleMap(new FrameLayout(inflater.getContext()));
		return map.view;
	}

	public GoogleMap getMap() {
		return map;
	}
}
