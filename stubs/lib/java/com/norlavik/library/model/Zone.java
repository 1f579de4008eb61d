/*
 * Stand-in for the indoor-positioning SDK's Zone (the SDK cannot be had): a named area of a
 * floor. This stand-in reads no zones from its maps, so none is ever reported.
 */
package com.norlavik.library.model;

public class Zone {
}
