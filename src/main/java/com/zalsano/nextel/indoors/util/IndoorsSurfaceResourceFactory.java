/*
 * Builds a surface factory Builder whose painter configuration is filled from Android resources.
 * It decodes bitmaps for the navigation and routing markers, reads pixel sizes, and fills one
 * PaintConfiguration per drawing role with a color, style and anti-aliasing flag, plus stroke,
 * cap, join or text size where a role needs them. Style, cap and join are stored as resource
 * strings and turned into Paint enums with valueOf. The extra values for portal paints, line
 * spacing and marker size are kept in a MySurfacePainterConfiguration. The returned Builder has
 * only the painter configuration set.
 */
package com.zalsano.nextel.indoors.util;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import com.norlavik.library.util.UnitConverter;
import com.norlavik.surface.library.IndoorsSurfaceFactory;
import com.norlavik.surface.library.SurfacePainterConfiguration.PaintConfiguration;
import com.zalsano.nextel.R;

/**
 * Adds no instance members to IndoorsSurfaceFactory; its only use is the static fromXml helper.
 */
public class IndoorsSurfaceResourceFactory extends IndoorsSurfaceFactory {
	/**
	 * Creates a builder for an {@link IndoorsSurfaceFactory} whose painter configuration is read from the configured resources.
	 * 
	 * @param res the application resources pool
	 */
	public static Builder fromXml(Resources res) {
		// The subclass is used instead of the base configuration because only it can carry the
		// portal badge and text paints, the line spacing factor and the route marker size.
		MySurfacePainterConfiguration config = new MySurfacePainterConfiguration();

		// Each decodeResource call decodes a new Bitmap while fromXml runs, so every call to
		// fromXml decodes all four marker images again.
		config.setNavigationArrow(BitmapFactory.decodeResource(res, R.drawable.indoors_maps_arrow_green_100_centered));
		config.setNavigationPoint(BitmapFactory.decodeResource(res, R.drawable.indoors_maps_circle_green_100));

		config.setRoutingStart(BitmapFactory.decodeResource(res, R.drawable.indoors_routing_start));
		config.setRoutingEnd(BitmapFactory.decodeResource(res, R.drawable.indoors_routing_stop));
		// getDimensionPixelSize converts the dimen to whole pixels for the current screen density,
		// and the int is widened to the float setter.
		config.setRoutingStartEndMaxSize(res.getDimensionPixelSize(R.dimen.indoors_route_start_end_marker_size));
		
	    PaintConfiguration routingPathPaintConfiguration = new PaintConfiguration();
	    routingPathPaintConfiguration.setColor(res.getColor(R.color.indoors_routing_path_color));
	    // Paint.Style.valueOf needs the resource string to be exactly FILL, STROKE or
	    // FILL_AND_STROKE, case included. Any other text throws IllegalArgumentException, and then
	    // fromXml builds nothing.
	    routingPathPaintConfiguration.setStyle(Paint.Style.valueOf(res.getString(R.string.indoors_routing_path_style)));
	    routingPathPaintConfiguration.setAntiAlias(res.getBoolean(R.bool.indoors_routing_path_anti_aliasing));
	    // The stroke width is given in whole device pixels taken from a dimen resource, so it
	    // scales with screen density; no other paint here gets a stroke width.
	    routingPathPaintConfiguration.setStrokeWidth(res.getDimensionPixelSize(R.dimen.indoors_routing_path_width));
	    config.setRoutingPathPaintConfiguration(routingPathPaintConfiguration);

		PaintConfiguration noTilePaintConfiguration = new PaintConfiguration();
		noTilePaintConfiguration.setColor(res.getColor(R.color.indoors_no_tile_color));
		noTilePaintConfiguration.setStyle(Paint.Style.valueOf(res.getString(R.string.indoors_no_tile_style)));
		noTilePaintConfiguration.setAntiAlias(res.getBoolean(R.bool.indoors_no_tile_anti_aliasing));
	    config.setNoTilePaintConfiguration(noTilePaintConfiguration);

	    PaintConfiguration solidRedFillPaintConfiguration = new PaintConfiguration();
	    solidRedFillPaintConfiguration.setColor(res.getColor(R.color.solide_red_fill_color));
	    solidRedFillPaintConfiguration.setStyle(Paint.Style.valueOf(res.getString(R.string.solide_red_fill_style)));
	    solidRedFillPaintConfiguration.setAntiAlias(res.getBoolean(R.bool.solide_red_fill_anti_aliasing));
	    config.setSolidRedFillPaintConfiguration(solidRedFillPaintConfiguration);

		PaintConfiguration solidFillPaintConfiguration = new PaintConfiguration();
		solidFillPaintConfiguration.setColor(res.getColor(R.color.solid_fill_color));
		solidFillPaintConfiguration.setStyle(Paint.Style.valueOf(res.getString(R.string.solid_fill_style)));
		solidFillPaintConfiguration.setAntiAlias(res.getBoolean(R.bool.solid_fill_anti_aliasing));
		config.setSolidFillPaintConfiguration(solidFillPaintConfiguration);

		PaintConfiguration userPositionCircleInlinePaintConfiguration = new PaintConfiguration();
		userPositionCircleInlinePaintConfiguration.setColor(res.getColor(R.color.indoors_user_position_circle_inline_color));
		userPositionCircleInlinePaintConfiguration.setStyle(Paint.Style.valueOf(res.getString(R.string.indoors_user_position_circle_inline_style)));
		userPositionCircleInlinePaintConfiguration.setAntiAlias(res.getBoolean(R.bool.indoors_user_position_circle_inline_anti_aliasing));
		config.setUserPositionCircleInlinePaintConfiguration(userPositionCircleInlinePaintConfiguration);

		PaintConfiguration largeCircleOutlinePaintConfiguration = new PaintConfiguration();
		largeCircleOutlinePaintConfiguration.setColor(res.getColor(R.color.indoors_large_circle_outline_color));
		largeCircleOutlinePaintConfiguration.setStyle(Paint.Style.valueOf(res.getString(R.string.indoors_large_circle_outline_style)));
		largeCircleOutlinePaintConfiguration.setAntiAlias(res.getBoolean(R.bool.indoors_large_circle_outline_aliasing));
		config.setLargeCircleOutlinePaintConfiguration(largeCircleOutlinePaintConfiguration);

		PaintConfiguration blackFillPaintConfiguration = new PaintConfiguration();
		blackFillPaintConfiguration.setColor(res.getColor(R.color.indoors_black_fill_color));
		blackFillPaintConfiguration.setStyle(Paint.Style.valueOf(res.getString(R.string.indoors_black_fill_style)));
		blackFillPaintConfiguration.setAntiAlias(res.getBoolean(R.bool.indoors_black_fill_anti_aliasing));
		config.setBlackFillPaintConfiguration(blackFillPaintConfiguration);

		PaintConfiguration debugTextPaintConfiguration = new PaintConfiguration();
		debugTextPaintConfiguration.setColor(res.getColor(R.color.indoors_debug_text_color));
		debugTextPaintConfiguration.setAntiAlias(res.getBoolean(R.bool.indoors_debug_text_anti_aliasing));
		// Text size is fixed in code at 16 dp, passed through UnitConverter, and not read from
		// resources. Changing it means editing this line, and the portal text paint uses the same
		// value.
		debugTextPaintConfiguration.setTextSize(UnitConverter.convertDpToPixel(16.0f));
		debugTextPaintConfiguration.setStyle(Paint.Style.valueOf(res.getString(R.string.indoors_debug_text_style)));
		config.setDebugTextPaintConfiguration(debugTextPaintConfiguration);

		PaintConfiguration zonePaintInnerPaintConfiguration = new PaintConfiguration();
		zonePaintInnerPaintConfiguration.setColor(res.getColor(R.color.indoors_zone_color));
		zonePaintInnerPaintConfiguration.setStyle(Paint.Style.valueOf((res.getString(R.string.indoors_zone_style))));
		zonePaintInnerPaintConfiguration.setAntiAlias(res.getBoolean(R.bool.indoors_zone_anti_aliasing));
		config.setZonePaintInnerPaintConfiguration(zonePaintInnerPaintConfiguration);

		PaintConfiguration zonePaintFramePaintConfiguration = new PaintConfiguration();
	    zonePaintFramePaintConfiguration.setColor(res.getColor(R.color.indoors_zone_frame_color));
	    zonePaintFramePaintConfiguration.setStyle(Paint.Style.valueOf(res.getString(R.string.indoors_zone_frame_style)));
	    zonePaintFramePaintConfiguration.setAntiAlias(res.getBoolean(R.bool.indoors_zone_frame_anti_aliasing));
	    // Cap and join strings must match Paint.Cap names (BUTT, ROUND, SQUARE) and Paint.Join
	    // names (MITER, ROUND, BEVEL) exactly, or valueOf throws IllegalArgumentException.
	    zonePaintFramePaintConfiguration.setStrokeCap(Paint.Cap.valueOf(res.getString(R.string.indoors_zone_frame_cap)));
	    zonePaintFramePaintConfiguration.setStrokeJoin(Paint.Join.valueOf(res.getString(R.string.indoors_zone_frame_join)));
	    // The frame width base is stored through setDimensionPixelSize, not setStrokeWidth.
	    zonePaintFramePaintConfiguration.setDimensionPixelSize(res.getDimensionPixelSize(R.dimen.indoors_zone_frame_width_base));
	    config.setZonePaintFramePaintConfiguration(zonePaintFramePaintConfiguration);

	    PaintConfiguration zoneNamePaintConfiguration = new PaintConfiguration();
	    zoneNamePaintConfiguration.setColor(res.getColor(R.color.indoors_zone_name_color));
	    zoneNamePaintConfiguration.setStyle(Paint.Style.valueOf(res.getString(R.string.indoors_zone_name_style)));
	    // Reuses the zone anti-aliasing boolean, so changing indoors_zone_anti_aliasing affects
	    // both the zone fill and the zone name labels.
	    zoneNamePaintConfiguration.setAntiAlias(res.getBoolean(R.bool.indoors_zone_anti_aliasing));
	    zoneNamePaintConfiguration.setDimensionPixelSize(res.getDimensionPixelSize(R.dimen.indoors_zone_name_size_base));
	    // The same dimen supplies both the dimension pixel size and the text size of the zone name
	    // paint.
	    zoneNamePaintConfiguration.setTextSize(res.getDimensionPixelSize(R.dimen.indoors_zone_name_size_base));
	    config.setZoneNamePaintConfiguration(zoneNamePaintConfiguration);
	    
	    PaintConfiguration portalBadgePaintConfig = new PaintConfiguration();
	    portalBadgePaintConfig.setColor(res.getColor(R.color.indoors_portal_badge_color));
	    portalBadgePaintConfig.setStyle(Paint.Style.valueOf(res.getString(R.string.indoors_portal_badge_style)));
	    portalBadgePaintConfig.setAntiAlias(res.getBoolean(R.bool.indoors_portal_badge_anti_aliasing));
	    config.setPortalBadgePaintConfig(portalBadgePaintConfig);
	    
	    PaintConfiguration portalTextPaintConf = new PaintConfiguration();
	    portalTextPaintConf.setColor(res.getColor(R.color.indoors_portal_text_color));
	    portalTextPaintConf.setAntiAlias(res.getBoolean(R.bool.indoors_portal_text_anti_aliasing));
	    portalTextPaintConf.setTextSize(UnitConverter.convertDpToPixel(16.0f));
	    portalTextPaintConf.setStyle(Paint.Style.valueOf(res.getString(R.string.indoors_portal_text_style)));
	    config.setPortalTextPaintConfig(portalTextPaintConf);
	    
	    // The line spacing factor of 1.6 is fixed in code, and only MySurfacePainterConfiguration
	    // stores it.
	    config.setTextLineSpasingFactor(1.6f);
	    
	    // The Builder carries only the painter configuration set here; callers add any other
	    // settings before building.
	    Builder builder = new Builder();
	    return builder.setSurfacePainterConfiguration(config);
	}
}
