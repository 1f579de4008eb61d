/*
 * Keeps lists of objects in an IndoorsSurface's tag slots, one list per int tag type, so that
 * objects added to a surface can be found and removed later by type. The getter returns the list
 * stored under a type and can create and store an empty one. The add and remove helpers go through
 * the getter and write the same list back. removeSurfaceOverlaysByType also detaches overlays from
 * the surface and repaints only when it removed something.
 */
package com.zalsano.nextel.indoors.util;

import com.norlavik.surface.library.IndoorsSurface;
import com.norlavik.surface.library.IndoorsSurfaceOverlay;

import java.util.ArrayList;
import java.util.List;

public class IndoorsSurfaceUtils {

	public static List<Object> getNamedTagsFromIndoorsSurface(IndoorsSurface surface, int tagsType, boolean createListIfNotExists) {
		List<Object> iTags = null;
		// A tag that is not a List counts as absent; when createListIfNotExists is true, it is
		// replaced by a new empty list. The cast does not check element types.
		if(surface.getTag(tagsType) != null && (surface.getTag(tagsType) instanceof List<?>)) {
			iTags = (List<Object>)surface.getTag(tagsType);
		} else if (createListIfNotExists) {
			iTags = new ArrayList<Object>();
			surface.setTag(tagsType, iTags);
		}
		return iTags;
	}
	
	public static void setNamedTagsForIndoorsSurface(IndoorsSurface surface, int tagsType, List<Object> tags) {
		surface.setTag(tagsType, tags);
	}
	
	public static int removeAllTagsByTypeFromIndoorsSurface(IndoorsSurface surface, int tagsType) {
		int n = 0;
		List<Object> iTags = getNamedTagsFromIndoorsSurface(surface, tagsType, false);
		// Returns the number of entries cleared, or 0 when there is no list or it is empty. The
		// stored list is cleared in place, so anyone holding a reference sees it empty.
		if(iTags != null && iTags.size() > 0) {
			n = iTags.size();
			iTags.clear();
			surface.setTag(tagsType, iTags);
		}
		return n;
	}

	public static void addNamedTagToIndoorsSurface(IndoorsSurface surface, int tagsType, Object tag) {
		if(tag != null) {
			List<Object> iTags = getNamedTagsFromIndoorsSurface(surface, tagsType, true);
			iTags.add(tag);
			surface.setTag(tagsType, iTags);
		}
	}
	
	public static int removeSurfaceOverlaysByType(IndoorsSurface surface, int tagsType) {
		int nRemoved = 0;
		List<Object> iTags = IndoorsSurfaceUtils.getNamedTagsFromIndoorsSurface(surface, tagsType, false);
		if(iTags != null) {
			// Only IndoorsSurfaceOverlay entries are detached and counted, but the clear drops
			// every entry. For example, two overlays and one string give a return value of 2 and
			// leave an empty list.
			for(Object oOvr : iTags) {
				if(oOvr instanceof IndoorsSurfaceOverlay) {
					surface.removeOverlay((IndoorsSurfaceOverlay)oOvr);
					nRemoved++;
				}
			}
			iTags.clear();
			IndoorsSurfaceUtils.setNamedTagsForIndoorsSurface(surface, tagsType, iTags);
		}
		if(nRemoved > 0)
			surface.updatePainter();
		return nRemoved;
	}
}
