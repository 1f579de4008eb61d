package com.zalsano.nextel.indoors.model;

import com.norlavik.shared.Coordinate;

/**
 * Pairs one route coordinate with a drawing style: solid, dashed or dotted. The one-argument
 * constructor defaults the style to SOLID. The style can change after construction, but the point
 * cannot.
 */
public class TypedRoutePoint {
	
	public enum RouteDrawingType {
		SOLID,
		DASHED,
		DOTTED
	}
	
	private Coordinate point;
	private RouteDrawingType drawingType;
	
	public TypedRoutePoint(Coordinate point) {
		this.point = point;
		drawingType = RouteDrawingType.SOLID;
	}
	
	public TypedRoutePoint(Coordinate point, RouteDrawingType drawingType) {
		this.point = point;
		this.drawingType = drawingType;
	}
	
	public void setDrawingType(RouteDrawingType drawingType) {
		this.drawingType = drawingType;
	}
	
	public Coordinate getPoint() {
		return point;
	}
	
	public RouteDrawingType getDrawingType() {
		return drawingType;
	}
}
