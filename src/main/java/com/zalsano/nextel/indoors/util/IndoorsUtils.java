/*
 * Helpers for indoor maps: they list floor levels, scroll the map to a position, build a route
 * from waypoints and find database files. buildRouteFromWayPoints links consecutive waypoints that
 * sit on known portals into pairs keyed by waypoint index. buildPortalOverlaysForRoute needs those
 * destination links, so it must run on a route built that way. The database finders search a
 * library folder under the grandparent of the app's external cache directory.
 */
package com.zalsano.nextel.indoors.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseArray;

import com.norlavik.library.model.Building;
import com.norlavik.library.model.Floor;
import com.norlavik.shared.Coordinate;
import com.norlavik.surface.library.IndoorsSurface;
import com.norlavik.surface.library.SurfaceState;
import com.zalsano.nextel.indoors.model.IndoorsPortal;
import com.zalsano.nextel.indoors.model.IndoorsRoute;
import com.zalsano.nextel.indoors.model.TypedRoutePoint;
import com.zalsano.nextel.indoors.view.PortalOverlay;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class IndoorsUtils {
	
	/**
	 * Levels are returned in the building's floor list order; a building with no floors gives an
	 * empty array.
	 */
	public static Integer[] getFloorLevelsFromBuilding(Building b) {
		List<Floor> floors = b.getFloors();
		Integer[] floorLevels = new Integer[floors.size()];
		
		for(int i = 0; i < floorLevels.length; i++) {
			floorLevels[i] = floors.get(i).getLevel();
		}
		
		return floorLevels;
	}

	public static void centerMapToPosition(IndoorsSurface survface, SurfaceState currentSurfaceState, Coordinate position) {
		// Centering happens only when tiles are loaded, overview mode is off and the position is
		// on the displayed floor; in every other case nothing happens. currentFloor must be
		// non-null once the first checks pass.
		if(currentSurfaceState.currentTiles != null && !currentSurfaceState.overviewMode && position != null && (position.z == currentSurfaceState.currentFloor.getLevel())) {
			// Millimetres divided by millimetres per screen pixel (mmPerPixel / zoom) gives the
			// pixel distance from the map origin, and the map offset is then added. For example,
			// mmPerPixel 50 at zoom 2 gives 25 mm per pixel, so x = 1000 mm becomes 40 px, and
			// with mapX 10 the result is xx = 50.
			float xx = (float)( (position.x / (currentSurfaceState.currentTiles.getMmPerPixel() / currentSurfaceState.mapZoomFactor)) + currentSurfaceState.getMapX());
			float yy = (float)( (position.y / (currentSurfaceState.currentTiles.getMmPerPixel() / currentSurfaceState.mapZoomFactor)) + currentSurfaceState.getMapY());
		    // The new offset moves the map by the gap between the screen center and the point. For
		    // example, width 400 and xx 50 give 10 + (200 - 50) = 160, so the point lands at 160 +
		    // 40 = 200, the center.
		    survface.scrollToPositionAnimated(currentSurfaceState.getMapX() + (float)(survface.getWidth()/2 - xx), currentSurfaceState.getMapY() + (float)(survface.getHeight()/2 - yy));
		}
	}

	public static IndoorsRoute buildRouteFromWayPoints(List<Coordinate> wayPoints, Map<Integer, List<IndoorsPortal>> allPortals) {
		List<TypedRoutePoint> typedRoutePoints = new ArrayList<TypedRoutePoint>(wayPoints.size());
		for(Coordinate c : wayPoints) {
          typedRoutePoints.add(new TypedRoutePoint(c));
        }
		
		SparseArray<IndoorsPortal> routePortals = new SparseArray<IndoorsPortal>();
        // The loop runs i from 1 to size-3, so a portal pair never includes the first or last
        // waypoint. Fewer than four points therefore cannot hold a pair; with five points, only
        // pairs (1,2) or (2,3) are tried.
        if(wayPoints.size() >= 4) {
          Set<Integer> portalledRoutePointNumbers = new HashSet<Integer>();
          for(int i = 1; i < wayPoints.size() - 2; i++) {
            if(!portalledRoutePointNumbers.contains(i) && !portalledRoutePointNumbers.contains(i+1)) {
              Coordinate firstPortalPoint = wayPoints.get(i);
              IndoorsPortal firstPortal = null;
              
              List<IndoorsPortal> floorPortals = allPortals.get(firstPortalPoint.z);
              if(floorPortals != null) {
                for(IndoorsPortal port : floorPortals) {
                  // A waypoint matches a portal only by exact equality of its millimetre x and y
                  // with a portal on the floor whose key is the waypoint's z.
                  if(port.getXmm() == firstPortalPoint.x && port.getYmm() == firstPortalPoint.y) {
                    // The portal is cloned so that setting its destination does not change the
                    // shared portal in allPortals.
                    firstPortal = port.clone();
                    break;
                  }
                }
              }
              // If only the first point matches, the pair is skipped and the next iteration tries
              // point i+1 as a first portal.
              if(firstPortal != null) {
                Coordinate secondPortalPoint = wayPoints.get(i+1);
                IndoorsPortal secondPortal = null;
                
                floorPortals = allPortals.get(secondPortalPoint.z);
                if(floorPortals != null) {
                  for(IndoorsPortal port : floorPortals) {
                    if(port.getXmm() == secondPortalPoint.x && port.getYmm() == secondPortalPoint.y) {
                      secondPortal = port.clone();
                      break;
                    }
                  }
                }
                if(secondPortal != null) {
                  // Portals found
                  firstPortal.setDestinationPoint(new Coordinate(secondPortal.getXmm(), secondPortal.getYmm(), secondPortal.getFloorLevel()));
                  routePortals.append(i, firstPortal);
                  
                  secondPortal.setDestinationPoint(new Coordinate(firstPortal.getXmm(), firstPortal.getYmm(), firstPortal.getFloorLevel()));
                  routePortals.append(i+1, secondPortal);
                  // Only point i is marked DASHED; point i+1 keeps its default drawing type.
                  typedRoutePoints.get(i).setDrawingType(TypedRoutePoint.RouteDrawingType.DASHED);
                  
                  // Skips point i+1 so the second portal cannot start another pair; with the
                  // loop's own increment, the next candidate is i+2.
                  i++;
                }
              }
            }
          }
        }
        
        // Portal keys are waypoint indices appended in ascending order, which is the order
        // SparseArray.append expects.
        IndoorsRoute route = new IndoorsRoute(typedRoutePoints, routePortals);
        
        return route;
	}

	/**
	 * Creates one PortalOverlay per route portal, in ascending waypoint-index order, and stores
	 * the list on the route.
	 */
	public static void buildPortalOverlaysForRoute(IndoorsRoute route, Map<Integer, String> floorNames, Resources res) {
    	
    	int nPortals = route.getPortals().size();
    	List<PortalOverlay> portOvrs = new ArrayList<PortalOverlay>(nPortals);
    	for(int i = 0; i < nPortals; i++) {
        IndoorsPortal portal = route.getPortals().get(route.getPortals().keyAt(i));
        
        final Coordinate thisPoint = new Coordinate(portal.getXmm(), portal.getYmm(), portal.getFloorLevel());
        // Each portal must have a destination point set, as buildRouteFromWayPoints does;
        // otherwise reading destPoint.z throws.
        final Coordinate destPoint = portal.getDestinationPoint();
        
        String floorName = null;
        if(floorNames != null) {
          // floorName stays null when no name map is given or the map has no entry for the
          // destination floor.
          floorName = floorNames.get(destPoint.z);
        }
        PortalOverlay ovr = new PortalOverlay(route.getPortals().keyAt(i),
        		res,
                                              thisPoint,
                                              destPoint,
                                              floorName,
                                              (destPoint.z == thisPoint.z)
                                              );
        portOvrs.add(ovr);
    	}
    	route.setPortalOverlays(portOvrs);
	}
	
    public static File findIndoorsCatalogDatabase(Context c)
    {
      File fInternalStorage = null;
      File fIndoorsCache = null;
      try
      {
        // getExternalCacheDir returns null when external storage is unavailable; the resulting
        // NullPointerException is caught below and the method returns null.
        fInternalStorage = c.getExternalCacheDir().getParentFile().getParentFile();
        // The search root is com.norlavik.library/<package name> under that grandparent directory;
        // if it does not exist, there is nothing to search.
        fIndoorsCache = new File(fInternalStorage, "com.norlavik.library" + File.separator + c.getPackageName());
        if(!fIndoorsCache.exists())
        {
          return null;
        }
      }
      catch(java.lang.NullPointerException e)
      {
        e.printStackTrace();
        return null;
      }
      catch(Exception e)
      {
        e.printStackTrace();
        return null;
      }
      return findFile(fIndoorsCache, "cache.db");
    }

    /**
     * Same lookup as findIndoorsCatalogDatabase, but searches for indoors.db.
     */
    public static File findIndoorsDatabase(Context c)
    {
      File fInternalStorage = null;
      File fIndoorsCache = null;
      try
      {
        fInternalStorage = c.getExternalCacheDir().getParentFile().getParentFile();
        fIndoorsCache = new File(fInternalStorage, "com.norlavik.library" + File.separator + c.getPackageName());
        if(!fIndoorsCache.exists())
        {
          return null;
        }
      }
      catch(java.lang.NullPointerException e)
      {
        e.printStackTrace();
        return null;
      }
      catch(Exception e)
      {
        e.printStackTrace();
        return null;
      }
      return findFile(fIndoorsCache, "indoors.db");
    }
    
    /**
     * Depth-first search in listFiles order, which is not guaranteed, so the first
     * case-insensitive name match wins. Returns null when startDir is not a directory, cannot be
     * listed, or holds no match.
     */
    private static File findFile(File startDir, String fileName)
    {
      if(startDir.isDirectory())
      {
        File f;
        File[] children = startDir.listFiles();
        if(children != null)
        {
          for (File child : children)
          {
            if(child.isDirectory())
            {
              f = findFile(child, fileName);
              if(f != null)
                return f;
            }
            else if(child.getName().equalsIgnoreCase(fileName))
            {
              return child;
            }
          }
        }
        return null;
      }
      else
        return null;
    }
}
