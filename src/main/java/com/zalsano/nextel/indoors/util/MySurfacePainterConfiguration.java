/*
 * Extends SurfacePainterConfiguration with four values that IndoorsSurfaceResourceFactory.fromXml
 * sets: the portal badge and text paints, a text line spacing factor and the maximum size of the
 * route start and end markers. The accessors are plain; paints that were never set read as null,
 * and unset floats read as 0.
 */
package com.zalsano.nextel.indoors.util;

import com.norlavik.surface.library.SurfacePainterConfiguration;

public class MySurfacePainterConfiguration extends SurfacePainterConfiguration {

	private PaintConfiguration mPortalBadgePaintConfig;
	private PaintConfiguration mPortalTextPaintConfig;
	
	private float textLineSpasingFactor;
	private float routingStartEndMaxSize;
	
	public void setPortalBadgePaintConfig(PaintConfiguration paintConf) {
		mPortalBadgePaintConfig = paintConf;
	}
	
	public void setPortalTextPaintConfig(PaintConfiguration paintConf) {
		mPortalTextPaintConfig = paintConf;
	}
	
	public void setTextLineSpasingFactor(float factor) {
		textLineSpasingFactor = factor;
	}
	
	/**
	 * fromXml passes a whole-pixel int from getDimensionPixelSize, which is stored here as a
	 * float.
	 */
	public void setRoutingStartEndMaxSize(float size) {
		routingStartEndMaxSize = size;
	}
	
	public PaintConfiguration getPortalBadgePaintConfig() {
		return mPortalBadgePaintConfig;
	}
	
	public PaintConfiguration getPortalTextPaintConfig() {
		return mPortalTextPaintConfig;
	}
	
	public float getTextLineSpasingFactor() {
		return textLineSpasingFactor;
	}
	
	public float getRoutingStartEndMaxSize() {
		return routingStartEndMaxSize;
	}
}
