/*
 * Contract for objects whose integer ID can be read and reassigned.
 */
package com.callavio.ibeacon.navigation.model;

public interface ObjectIdInterface {

    public int getId();
    public void setId(int id);
}
