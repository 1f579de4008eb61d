/*
 * Mutable 2D point with integer X and Y coordinates and an integer accuracy value, all zero unless
 * a constructor or setter assigns them.
 */
package com.callavio.ibeacon.navigation.model;

public class Point2D implements Point2DInterface {

    private int Xmm;
    private int Ymm;
    private int accuracy;

    public Point2D(){

    }

    /**
     * Accuracy stays 0 with this constructor.
     */
    public Point2D(int Xmm, int Ymm){
        this.Xmm = Xmm;
        this.Ymm = Ymm;
    }

    public Point2D(int Xmm, int Ymm, int accuracy) {
        this.Xmm = Xmm;
        this.Ymm = Ymm;
        this.accuracy = accuracy;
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

    public void setAccuracy(int accuracy) {
        this.accuracy = accuracy;
    }

    public int getAccuracy() {
        return accuracy;
    }

    @Override
    public String toString() {
        return "(X="+this.Xmm+", Y="+this.Ymm+", accuracy="+accuracy+")";
    }
}
