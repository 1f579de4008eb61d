/*
 * Contract for a point whose integer X and Y coordinates can be read and set.
 */
package com.callavio.ibeacon.navigation.model;

public interface Point2DInterface {

    public void setXmillimeter(int coord);
    public int getXmillimeter();

    public void setYmillimeter(int coord);
    public int getYmillimeter();

}
