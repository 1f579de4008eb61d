/*
 * Extends the 2D point contract with a readable and settable Z coordinate.
 */
package com.callavio.ibeacon.navigation.model;

public interface Point3DInterface extends Point2DInterface {

    public void setZmillimeter(int coord);
    public int getZmillimeter();

}
