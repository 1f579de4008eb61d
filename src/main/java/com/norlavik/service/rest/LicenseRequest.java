/*
 * Asks the REST service whether the license is still valid and turns the answer into a Boolean.
 * createRequest builds a GET to auth/license with a fixed library_version query parameter.
 * RestClient runs that request and, on a 200 status, calls parseResponse, which hands the response
 * to parseLicense. The result is true when the JSON "expires" value is greater than the time in
 * the response's Date header.
 */
package com.norlavik.service.rest;

import android.content.Context;
import android.net.Uri;

import com.norlavik.service.rest.RestClient.RestRequest;
import com.norlavik.service.rest.RestClient.RestRequest.ResponseCallback;

import java.io.IOException;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.cookie.DateParseException;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseRequest extends RestRequest
{
    private static final Logger logger = LoggerFactory.getLogger(LicenseRequest.class);

    private Context context;

    @Override
    Object parseResponse(final HttpResponse response) {
        return parseLicense(response);
    }

    public LicenseRequest(final ResponseCallback<Boolean> callback, final Context context)
    {
        super(callback);
        this.context = context;
    }

    Boolean parseLicense(final HttpResponse response) {
        // These defaults decide the result when parsing fails. If the JSON can't be read, 1 > 0
        // gives true; if only the date fails, any positive expires gives true.
        long expires = 1;
        long serverTime = 0;
        try {
            String responseString  = EntityUtils.toString(response.getEntity(), "utf-8");
            final JSONObject jsoo = new JSONObject(responseString);
            // expires is compared as-is with serverTime, which is milliseconds since the epoch
            // from Date.getTime.
            expires = jsoo.getLong("expires");
            // A missing Date header makes getFirstHeader return null, and the resulting
            // NullPointerException is not caught here. RestRequest.handleResponse passes it on to
            // handleError.
            Date serverDate = DateUtils.parseDate(response.getFirstHeader("Date").getValue());
            serverTime = serverDate.getTime();
        }
        catch (DateParseException e) {
            logger.debug("Couldn't parse serverTime: ", e);
        }
        catch (ParseException e) {
            logger.debug("Couldn't parse response:", e);
        }
        catch (IOException e) {
            logger.debug("Couldn't parse response:", e);
        }
        catch (JSONException e) {
            logger.debug("Couldn't create JSONObject:", e);
        }
        return expires > serverTime;
    }

    @Override
    HttpRequestBase createRequest() {
        final Uri uri = RestClient.buildUri("auth/license", this.context);
        Uri.Builder ub = uri.buildUpon();
        // This is the same version string that RestClient sends in the x-indoors-version header.
        ub.appendQueryParameter("library_version", "3.5.0");
        HttpGet get = new HttpGet(ub.build().toString());
        return get;
    }
}
