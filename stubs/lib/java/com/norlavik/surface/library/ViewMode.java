/*
 * Stand-in for the indoor-positioning SDK's ViewMode (the SDK cannot be had): how the surface
 * shows the map. This stand-in reads no zones, so the mode changes nothing it draws.
 */
package com.norlavik.surface.library;

public enum ViewMode {
    HIGHLIGHT_CURRENT_ZONE
}
