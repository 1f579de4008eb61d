/*
 * Mutable float 3D point that converts to and from JSON objects keyed x, y and z, and supports
 * copying and component-wise addition.
 */
package com.callavio.ibeacon.navigation.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PointF {
    public float X = 0.0f;
    public float Y = 0.0f;
    public float Z = 0.0f;

    public PointF(float x, float y, float z){
        this.X = x;
        this.Y = y;
        this.Z = z;
    }

    @Override
    public String toString() {
        // String.format uses the default locale, so the decimal separator may be a comma; each
        // value is rounded to two decimals.
        return String.format("(%1$.2f; %2$.2f; %3$.2f)", this.X, this.Y, this.Z);
    }

    public PointF(com.callavio.ibeacon.navigation.model.PointF p){
        this.X = p.X;
        this.Y = p.Y;
        this.Z = p.Z;
    }

    /**
     * Throws JSONException when a key is missing or not numeric; each double is narrowed to float.
     */
    public PointF(JSONObject jObj) throws JSONException {
        this.X = (float) jObj.getDouble("x");
        this.Y = (float) jObj.getDouble("y");
        this.Z = (float) jObj.getDouble("z");
    }

    public JSONObject toJsonObject() throws JSONException {
        JSONObject ret = new JSONObject();
        ret.put("x", X);
        ret.put("y", Y);
        ret.put("z", Z);
        return ret;
    }

    public float getX(){ return this.X; }
    public float getY(){ return this.Y; }
    public float getZ(){ return this.Z; }

    public PointF plus(PointF p) {
        return new PointF(X + p.X, Y + p.Y, Z + p.Z);
    }

}
