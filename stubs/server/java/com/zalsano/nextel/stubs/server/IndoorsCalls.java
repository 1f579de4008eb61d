// Replacement for the event content server that cannot be had: the calls of beacons, floor maps and indoor navigation.
package com.zalsano.nextel.stubs.server;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The content server's calls for beacons, floor maps and indoor navigation. Beacons,
 * buildings, floors and locations are sections of the diff, the floor maps (image-map HTML, field
 * "map" of a floor) and the indoor building maps (field "indoorsMapUrl" of a building, the SDK's
 * .idp JSON) are entries of the content's "files"; this class adds the plan pictures the floor
 * maps show:
 * <ul>
 * <li>GET /indoors/plan/&lt;name&gt;.png: the plan of the floor map in the file entry
 * "&lt;name&gt;.html", drawn as its &lt;img&gt; (width and height attributes, else 800x600)
 * shows it: a light hall with each &lt;area&gt; (rect, circle or poly, in pixels) as a stand, so
 * the plan the app shows has its locations where their areas lie. 404 when there is no such
 * entry, 400 when it is not well-formed.</li>
 * </ul>
 * It reads no keys of the content file but the sections and "files".
 */
class IndoorsCalls implements ContentServer.Extension {

    static final String PLAN = "/indoors/plan/";

    private static final Color HALL = new Color(0xECEFF1);
    private static final Color STAND = new Color(0xB3E5FC);
    private static final Color STAND_EDGE = new Color(0x0277BD);

    private ContentServer server;

    @Override
    public void install(ContentServer server) {
        this.server = server;
        server.route(PLAN, false, this::plan);
    }

    @Override
    public void configure(JSONObject config) throws JSONException {
    }

    private void plan(Call call) throws Exception {
        if (!"GET".equals(call.method())) throw new Call.BadRequest(405, call.method() + " is not served here; use GET");
        if (!call.rest().endsWith(".png")) throw new Call.BadRequest("plans are " + PLAN + "<name>.png");
        String name = call.rest().substring(0, call.rest().length() - 4) + ".html";
        JSONObject entry = server.content().files.optJSONObject(name);
        if (entry == null || !entry.has("text")) {
            call.error(404, "no floor map " + name);
            return;
        }
        Element body;
        try {
            body = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(entry.getString("text").getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagName("body").item(0);
        } catch (Exception e) {
            throw new Call.BadRequest("floor map " + name + " is not well-formed: " + e.getMessage());
        }
        if (body == null) throw new Call.BadRequest("floor map " + name + " has no body");
        Element img = (Element) body.getElementsByTagName("img").item(0);
        int width = size(img, "width", 800);
        int height = size(img, "height", 600);

        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(HALL);
        g.fillRect(0, 0, width, height);
        g.setStroke(new BasicStroke(3));
        NodeList areas = body.getElementsByTagName("area");
        for (int i = 0; i < areas.getLength(); i++) {
            Element area = (Element) areas.item(i);
            String[] parts = area.getAttribute("coords").split(",");
            int[] c = new int[parts.length];
            try {
                for (int j = 0; j < parts.length; j++) c[j] = Integer.parseInt(parts[j].trim());
            } catch (NumberFormatException e) {
                continue;
            }
            String shape = area.getAttribute("shape");
            if ("rect".equals(shape) && c.length >= 4) {
                stand(g, new Polygon(new int[]{c[0], c[2], c[2], c[0]}, new int[]{c[1], c[1], c[3], c[3]}, 4));
            } else if ("circle".equals(shape) && c.length >= 3) {
                g.setColor(STAND);
                g.fillOval(c[0] - c[2], c[1] - c[2], 2 * c[2], 2 * c[2]);
                g.setColor(STAND_EDGE);
                g.drawOval(c[0] - c[2], c[1] - c[2], 2 * c[2], 2 * c[2]);
            } else if ("poly".equals(shape) && c.length >= 6) {
                Polygon p = new Polygon();
                for (int j = 0; j + 1 < c.length; j += 2) p.addPoint(c[j], c[j + 1]);
                stand(g, p);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        call.send(200, "image/png", out.toByteArray());
    }

    private static void stand(Graphics2D g, Polygon p) {
        g.setColor(STAND);
        g.fillPolygon(p);
        g.setColor(STAND_EDGE);
        g.drawPolygon(p);
    }

    private static int size(Element img, String attribute, int fallback) throws Call.BadRequest {
        if (img == null || img.getAttribute(attribute).isEmpty()) return fallback;
        try {
            int v = Integer.parseInt(img.getAttribute(attribute));
            if (v >= 1 && v <= 2048) return v;
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new Call.BadRequest("img " + attribute + " must be 1..2048");
    }
}
