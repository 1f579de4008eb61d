/*
 * Bundles a route as an ordered list of typed points together with its portals, held in a
 * SparseArray keyed by int. The constructor stores the given list and array as they are. Portal
 * overlays are attached later through the setter and remain null until then.
 */
package com.zalsano.nextel.indoors.model;

import android.util.SparseArray;

import com.zalsano.nextel.indoors.view.PortalOverlay;

import java.util.List;

public class IndoorsRoute {

private List<TypedRoutePoint> routePoints;
    
    private SparseArray<IndoorsPortal> portals;

    private List<PortalOverlay> portalOverlays;

    public IndoorsRoute(List<TypedRoutePoint> routePoints, SparseArray<IndoorsPortal> portals) {
        this.routePoints = routePoints;
        this.portals = portals;
    }

    public List<TypedRoutePoint> getRoutePoints() {
        return routePoints;
    }

    public SparseArray<IndoorsPortal> getPortals() {
        return portals;
    }

    public List<PortalOverlay> getPortalOverlays() {
        return portalOverlays;
    }

    public void setPortalOverlays(List<PortalOverlay> portalOverlays) {
        this.portalOverlays = portalOverlays;
    }
}
