/*
 * Stand-in for the Google Maps add-on's ItemizedOverlay: draws a marker at each item, and a tap
 * inside an item's marker calls onTap with its index.
 */
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable mDefaultMarker;
	private ArrayList<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/** Puts the marker's bottom centre on its point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth();
		int h = marker.getIntrinsicHeight();
		marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again; call it after every change to them. */
	protected final void populate() {
		ArrayList<Item> items = new ArrayList<Item>();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
		mItems = items;
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		for (Item item : mItems) {
			Point p = mapView.getProjection().toPixels(item.getPoint(), null);
			canvas.save();
			canvas.translate(p.x, p.y);
			mDefaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		if (e.getAction() != MotionEvent.ACTION_UP) {
			return false;
		}
		for (int i = 0; i < mItems.size(); i++) {
			Point p = mapView.getProjection().toPixels(mItems.get(i).getPoint(), null);
			Rect hit = new Rect(mDefaultMarker.getBounds());
			hit.offset(p.x, p.y);
			if (hit.contains((int) e.getX(), (int) e.getY())) {
				return onTap(i);
			}
		}
		return false;
	}
}
