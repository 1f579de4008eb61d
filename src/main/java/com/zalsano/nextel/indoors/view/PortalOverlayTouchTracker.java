/*
 * Recognises taps on portal overlays of the current floor and reports them through a listener. On
 * touch-down it asks the listener for the portals and floor level, and keeps the first portal on
 * that floor whose area contains the touch point, along with the start coordinates. Moving past a
 * distance threshold, a cancel, a second pointer or a scroll drops that portal. A touch-up while a
 * portal is still held calls onPortalClicked. onTouch returns false, so the view keeps handling
 * every event itself.
 */
package com.zalsano.nextel.indoors.view;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;

import com.zalsano.nextel.R;

import java.util.List;

public class PortalOverlayTouchTracker implements View.OnTouchListener {

    private static final String TAG = "PortalTouchTrack";
    private static final boolean D = false;

	public interface OnTouchTrackerListener{

		public List<PortalOverlay> getAvailablePortals();
		public int getCurrentFloorLevel();
		public void onPortalClicked(PortalOverlay portal);
		
	}
	
	
	private OnTouchTrackerListener listener;
	private PortalOverlay trackingPortal;
	private float startX;
	private float startY;
	/**
	 * Largest finger travel, in pixels from the dimension resource, that still counts as a tap.
	 */
	private float tapAbortMovingDistance;
	
	
	
	public PortalOverlayTouchTracker(Resources res, OnTouchTrackerListener trackerListener){
		if(trackerListener == null){
			throw new IllegalArgumentException("An instance of OnTouchTrackerListener must be provided");
		}
		
		tapAbortMovingDistance = res.getDimension(R.dimen.indoors_tap_abort_moving_threshold);
		
		listener = trackerListener; 
	}
	
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
		case  MotionEvent.ACTION_DOWN:
			{
				List<PortalOverlay> portals = listener.getAvailablePortals();
				int currFloor = listener.getCurrentFloorLevel();
				if(portals != null){
					for (PortalOverlay portal : portals) {
						// Only portals whose position z equals the current floor level are
						// hit-tested, and the break makes the first match win.
						if(portal.getThisPosition().z == currFloor){
							if(portal.isInside(event.getX(), event.getY())){
								trackingPortal = portal;
								startX = event.getX();
								startY = event.getY();
								break;
							}
						}
					}
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			{
				if(trackingPortal != null){
					float dX = event.getX() - startX;
					float dY = event.getY() - startY;
					
					// Straight-line distance from the down point; for example, 3 px right and 4 px
					// down gives 5, which is compared with the threshold.
					float shift = (float) Math.sqrt(dX*dX + dY*dY);
					if(shift > tapAbortMovingDistance){
						trackingPortal = null;
					}
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		// A second finger turns the gesture into a multi-touch gesture, so the pending tap is
		// abandoned.
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_SCROLL:
			{
				if(trackingPortal != null){
					trackingPortal = null;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			{
				if(trackingPortal != null){
					listener.onPortalClicked(trackingPortal);
					trackingPortal = null;
				}
			}
			break;
		}
		return false;
	}

}
