// Replacement for the event content server that cannot be had: the calls of exhibitors, sponsors, participants, news, novelties, sharing, facilities, FAQ, manuals, devices and tourist info.
package com.zalsano.nextel.stubs.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The content server's calls for exhibitors, sponsors, participants, news, novelties, sharing,
 * facilities, FAQ, manuals, devices and tourist info. Their lists are the content's
 * sections, which ContentServer's diff serves (the participants by their own section diff when
 * the external login is offered); the manuals' PDFs are the content's "files", linked from the
 * "fileEntitiesPdf" records. The participants code (config "api.participantspassword") is checked
 * by the app itself, and the participants' contact form goes to InfoCalls' e-mail call. The call of
 * their own:
 * <ul>
 * <li>GET {@value #IMAGE_PROVIDER}&lt;id&gt; (no event code, as share targets fetch it): the image of
 * the content's logo with that id ("logos" section), the app's api.image-provider-ex for shared
 * pictures; 404 for an unknown logo.</li>
 * </ul>
 */
class DirectoryCalls implements ContentServer.Extension {

    static final String IMAGE_PROVIDER = "/image-provider/";

    private ContentServer server;

    @Override
    public void install(ContentServer server) {
        this.server = server;
        server.route(IMAGE_PROVIDER, false, this::image);
    }

    @Override
    public void configure(JSONObject config) throws JSONException {
        config.put("api.image-provider-ex", "{server}" + IMAGE_PROVIDER + "{0}");
    }

    private void image(Call call) throws Exception {
        if (!"GET".equals(call.method())) throw new Call.BadRequest(405, call.method() + " is not served here; use GET");
        String link = null;
        for (JSONObject logo : records("logos")) {
            if (String.valueOf(logo.optInt("id")).equals(call.rest())) link = logo.optString("link");
        }
        String png = link == null ? null : link.replace("{server}", "").replaceFirst("^" + ContentServer.IMAGES, "");
        if (png == null || png.equals(link) || !png.matches("[0-9a-fA-F]{6}(-\\d{1,4}x\\d{1,4})?\\.png")) {
            call.error(404, "no logo " + call.rest() + " served here");
            return;
        }
        String[] size = png.length() > 10 ? png.substring(7, png.length() - 4).split("x") : new String[]{"64", "64"};
        call.send(200, "image/png", Generated.solidPng(Integer.parseInt(png.substring(0, 6), 16),
                Integer.parseInt(size[0]), Integer.parseInt(size[1])));
    }

    /** The fields of the records of a section title, the main content's and every event's. */
    private List<JSONObject> records(String title) {
        Content c = server.content();
        List<JSONObject> out = new ArrayList<>();
        List<Content.Sections> all = new ArrayList<>();
        all.add(c.sections);
        all.addAll(c.accounts.values());
        for (Content.Sections s : all) {
            LinkedHashMap<Integer, JSONObject> byId = s.get(title);
            if (byId == null) continue;
            for (JSONObject record : byId.values()) out.add(record.optJSONObject("fields"));
        }
        return out;
    }
}
