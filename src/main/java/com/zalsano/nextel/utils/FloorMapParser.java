/*
 * Reads an HTML image-map document for a floor plan and extracts the floor image link and the
 * clickable areas as LocationMapShape objects. The constructor parses the text as XML and keeps
 * the body element of the first html tag. It throws SAXException when html or body is missing.
 * getImageLink and getShapes then search that body lazily and cache their result on the instance.
 */
package com.zalsano.nextel.utils;

import android.text.TextUtils;

import com.zalsano.nextel.models.mainmodels.LocationMapShape;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class FloorMapParser {
	public static final String RECT = "rect";
	public static final String CIRCLE = "circle";
	public static final String POLY = "poly";

	private Element mBody;

	private String cachedImageLink;
	private ArrayList<LocationMapShape> cachedShapes;

	public FloorMapParser(String strMap) throws ParserConfigurationException, SAXException, IOException {
		// Text that does not start with an XML declaration gets one prepended, so both bare markup
		// and full XML documents parse.
		if (!strMap.startsWith("<?xml")) {
			strMap = "<?xml version=\"1.0\"?>\n" + strMap;
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		DocumentBuilder builder = dbf.newDocumentBuilder();
		Document document = builder.parse(new ByteArrayInputStream(strMap.getBytes()));
		NodeList elementsByTagName = document.getElementsByTagName("html");
		if (elementsByTagName.getLength() == 0)
			throw new SAXException("No html tag");
		Node rootNode = elementsByTagName.item(0);
		NodeList nodeList = rootNode.getChildNodes();
		if (nodeList.getLength() == 0)
			throw new SAXException("No body tag");
		// Only the direct element children of html are checked, so a body nested any deeper is not
		// found.
		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE && "body".equals(node.getNodeName())) {
				mBody = (Element) node;
				break;
			}
		}
		if (mBody == null)
			throw new SAXException("No body tag");
	}

	public String getImageLink() {
		// Uses the src of the first img anywhere in the body. If there is no img, it returns null
		// and searches again on the next call.
		if (cachedImageLink == null) {
			NodeList nl = mBody.getElementsByTagName("img");
			if (nl.getLength() > 0 && nl.item(0).getNodeType() == Node.ELEMENT_NODE) {
				cachedImageLink = ((Element) nl.item(0)).getAttribute("src");
			}
		}
		return cachedImageLink;
	}

	/**
	 * Shapes come from the area elements of the first map in the body. An area is kept only if it
	 * has a title, non-empty coords and shape, a numeric id, and the shape name poly, rect or
	 * circle, stored as type 20, 10 or 5. The list is built once, so floorId is applied only on
	 * the first call, and later calls return that list whatever id they pass.
	 */
	public ArrayList<LocationMapShape> getShapes(int floorId) {
		if (cachedShapes == null) {
			cachedShapes = new ArrayList<LocationMapShape>();
			NodeList nl = mBody.getElementsByTagName("map");
			if (nl.getLength() > 0 && nl.item(0).getNodeType() == Node.ELEMENT_NODE) {
				NodeList areas = ((Element) nl.item(0)).getElementsByTagName("area");
				for (int i = 0; i < areas.getLength(); i++) {
					if (areas.item(i).getNodeType() == Node.ELEMENT_NODE) {
						Element elArea = (Element) areas.item(i);
						if (elArea.hasAttribute("title")) {
							try {
								String coords = elArea.getAttribute("coords");
								String shape = elArea.getAttribute("shape");
								// A missing or non-numeric id throws here, and the catch below
								// skips only that area.
								int id = Integer.parseInt(elArea.getAttribute("id"));

								if (!TextUtils.isEmpty(coords) && !TextUtils.isEmpty(shape)) {
									LocationMapShape mapLocation = new LocationMapShape();
									mapLocation.setCoordinates(coords);
									mapLocation.setLocationId(id);
									if (POLY.equals(shape))
										mapLocation.setType(20);
									else if (RECT.equals(shape))
										mapLocation.setType(10);
									else if (CIRCLE.equals(shape))
										mapLocation.setType(5);
									else
										continue;
									mapLocation.setFloorId(floorId);
									cachedShapes.add(mapLocation);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
		return cachedShapes;
	}
}
