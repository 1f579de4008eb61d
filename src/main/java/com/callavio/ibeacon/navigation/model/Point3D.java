/*
 * Mutable 3D point with integer X, Y and Z coordinates, all zero after the no-argument
 * constructor.
 */
package com.callavio.ibeacon.navigation.model;

public class Point3D implements Point3DInterface {

    private int Xmm;
    private int Ymm;
    private int Zmm;

    public Point3D(){

    }

    public Point3D(int Xmm, int Ymm, int Zmm){
        this.Xmm = Xmm;
        this.Ymm = Ymm;
        this.Zmm = Zmm;
    }

    @Override
    public void setXmillimeter(int Xmm) {
        this.Xmm = Xmm;
    }

    @Override
    public int getXmillimeter() {
        return Xmm;
    }

    @Override
    public void setYmillimeter(int Ymm) {
        this.Ymm = Ymm;
    }

    @Override
    public int getYmillimeter() {
        return Ymm;
    }

    @Override
    public void setZmillimeter(int Zmm) {
        this.Zmm = Zmm;
    }

    @Override
    public int getZmillimeter() {
        return Zmm;
    }

    /**
     * Returns a new point of component-wise sums and leaves both operands unchanged, so (1,2,3)
     * plus (10,20,30) gives (11,22,33); sums wrap on int overflow.
     */
    public Point3D plus(Point3D p) {
        return new Point3D(Xmm + p.Xmm, Ymm + p.Ymm, Zmm + p.Zmm);
    }

}
