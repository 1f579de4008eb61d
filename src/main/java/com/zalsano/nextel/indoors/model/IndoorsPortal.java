/*
 * Describes one portal on a floor: its id, the id and level of its floor, X and Y stored in fields
 * suffixed mm, and a destination coordinate that can be set later. IndoorsBuildingDbAdapter builds
 * these from database rows.
 */
package com.zalsano.nextel.indoors.model;

import com.norlavik.shared.Coordinate;

public class IndoorsPortal {

	private long id;
	private long floorId;
	private int floorLevel;
	private int Xmm;
	private int Ymm;
	private Coordinate destinationPoint;

	public IndoorsPortal(long id, long floorId, int floorLevel, int X, int Y) {
		this.id = id;
		this.floorId = floorId;
		this.floorLevel = floorLevel;
		Xmm = X;
		Ymm = Y;
	}
	
	/**
	 * Builds a new portal through the constructor instead of calling super.clone. The destination
	 * is copied with Coordinate's copy constructor, so the clone never holds the same Coordinate
	 * object as the original.
	 */
	@Override
	public IndoorsPortal clone() {
		IndoorsPortal clone = new IndoorsPortal(id, floorId, floorLevel, Xmm, Ymm);
		if(destinationPoint != null) {
			clone.destinationPoint = new Coordinate(destinationPoint);
		}
		return clone;
	}
	
	public long getId() {
		return id;
	}
	
	public long getFloorId() {
		return floorId;
	}
	
	public int getFloorLevel() {
		return floorLevel;
	}
	
	public int getXmm() {
		return Xmm;
	}
	
	public int getYmm() {
		return Ymm;
	}

	public Coordinate getDestinationPoint() {
		return destinationPoint;
	}

	public void setDestinationPoint(Coordinate destinationPoint) {
		this.destinationPoint = destinationPoint;
	}
}
