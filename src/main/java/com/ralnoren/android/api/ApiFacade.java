package com.ralnoren.android.api;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;
import com.ralnoren.android.api.model.ProviderModel;
import com.ralnoren.android.api.model.broadcast.FilterModel;
import com.ralnoren.android.api.model.broadcast.LocationsModel;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.model.channel.ChannelBroadcastsModel;
import com.ralnoren.android.api.model.channel.OverviewModel;
import com.ralnoren.android.api.requests.JSONObjectSimpleRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The TV guide API: broadcasts, programme details and postcode positions, on one request queue.
 * init(Context) must run before the first getInstance().
 */
public class ApiFacade {

    /**
     * System property with a base URL such as http://127.0.0.1:8080. When set, every request to
     * one of API_HOSTS, and every image from them, goes to that base instead.
     */
    public static final String API_URL_PROPERTY = "tvguide.api.url";

    private static final String HOST = "https://api.tvguide.example";
    private static final String GEOCODE_HOST = "https://maps.example";
    private static final String[] API_HOSTS = {"https://api.example", HOST, GEOCODE_HOST};

    private static Context applicationContext = null;
    private static ApiFacade instance = null;
    private static boolean picassoInstalled = false;

    private final RequestQueue requestQueue = Volley.newRequestQueue(applicationContext);

    public final Broadcasts broadcast = new Broadcasts();
    public final Programs program = new Programs();
    public final Locations location = new Locations();

    private ApiFacade() {
    }

    /**
     * Each call starts over with the given context: the next getInstance() builds a new queue.
     * When API_URL_PROPERTY is set, the first call also installs the Picasso singleton that
     * rewrites image URLs, so it must come before the first Picasso.get().
     */
    public static void init(Context context) {
        applicationContext = context.getApplicationContext();
        instance = null;
        if (System.getProperty(API_URL_PROPERTY) != null && !picassoInstalled) {
            Picasso.setSingletonInstance(new Picasso.Builder(applicationContext).requestTransformer(request ->
                    request.uri == null ? request : request.buildUpon().setUri(Uri.parse(url(request.uri.toString()))).build()).build());
            picassoInstalled = true;
        }
    }

    public static ApiFacade getInstance() {
        if (instance == null) {
            instance = new ApiFacade();
        }
        return instance;
    }

    /**
     * The URL with the scheme and host of an API host replaced by API_URL_PROPERTY when that is
     * set; any other URL, or any URL while it is unset, is returned as it is.
     */
    public static String url(String url) {
        String base = System.getProperty(API_URL_PROPERTY);
        if (base == null || url == null) return url;
        for (String host : API_HOSTS) {
            if (url.equals(host) || url.startsWith(host + "/")) {
                return base + url.substring(host.length());
            }
        }
        return url;
    }

    private interface Parser<T> {
        T parse(JSONObject json) throws JSONException;
    }

    /**
     * Queues a GET tagged with tag; the answer is parsed before it reaches listener, and a parse
     * failure reaches errorListener as a ParseError.
     */
    private <T> void get(String url, Object tag, Parser<T> parser, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        Request<JSONObject> request = new JSONObjectSimpleRequest<>(Request.Method.GET, url, null, null, json -> {
            T result;
            try {
                result = parser.parse(json);
            } catch (JSONException e) {
                if (errorListener != null) errorListener.onErrorResponse(new ParseError(e));
                return;
            }
            listener.onResponse(result);
        }, errorListener, tag);
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    private static String encode(String value) {
        return value == null ? "" : Uri.encode(value);
    }

    private static ArrayList<ProgramModel> programs(JSONObject json) throws JSONException {
        return ProgramModel.readList(json, "broadcasts", ProgramModel::new);
    }

    public class Broadcasts {

        /**
         * Every channel of the provider with the broadcast airing at timeMs and the next two. An
         * unknown provider answers 404.
         */
        public void getOverview(long timeMs, String providerId, Response.Listener<OverviewModel> listener, Response.ErrorListener errorListener) {
            get(HOST + "/broadcast-v5/overview?time=" + timeMs + "&provider=" + encode(providerId), this,
                    OverviewModel::new, listener, errorListener);
        }

        /**
         * Broadcasts of one programme type (100..900) on the provider's channels starting between
         * fromMs and toMs; list "top" keeps the highly rated ones only.
         */
        public void getFilterBroadcasts(Context context, String type, String list, String providerId, long fromMs, long toMs,
                                        Response.Listener<FilterModel> listener, Response.ErrorListener errorListener) {
            get(HOST + "/broadcast-v5/filter?type=" + encode(type) + "&list=" + encode(list) + "&provider=" + encode(providerId)
                    + "&from=" + fromMs + "&to=" + toMs, this, FilterModel::new, listener, errorListener);
        }

        /**
         * Broadcasts of one channel starting between fromMs and toMs.
         */
        public void getChannelBroadcasts(Context context, int channelId, long fromMs, long toMs,
                                         Response.Listener<ChannelBroadcastsModel> listener, Response.ErrorListener errorListener) {
            get(HOST + "/broadcast-v5/channel?id=" + channelId + "&from=" + fromMs + "&to=" + toMs, this,
                    ChannelBroadcastsModel::new, listener, errorListener);
        }

        /**
         * Every broadcast of a programme, each with its channels.
         */
        public void getProgramBroadcasts(String programId, Response.Listener<ArrayList<ProgramModel>> listener, Response.ErrorListener errorListener) {
            get(HOST + "/broadcast-v5/program/broadcasts?id=" + encode(programId), this, ApiFacade::programs, listener, errorListener);
        }

        /**
         * Coming broadcasts whose title, episode title or people match the text.
         */
        public void search(String query, Response.Listener<ArrayList<ProgramModel>> listener, Response.ErrorListener errorListener) {
            get(HOST + "/broadcast-v5/search?q=" + encode(query), this, ApiFacade::programs, listener, errorListener);
        }

        /**
         * Coming broadcasts of a series.
         */
        public void getSeriesBroadcasts(long seriesId, Response.Listener<ArrayList<ProgramModel>> listener, Response.ErrorListener errorListener) {
            get(HOST + "/broadcast-v5/series?id=" + seriesId, this, ApiFacade::programs, listener, errorListener);
        }

        public void getProviders(Response.Listener<ArrayList<ProviderModel>> listener, Response.ErrorListener errorListener) {
            get(HOST + "/broadcast-v5/providers", this, json -> ProgramModel.readList(json, "providers", ProviderModel::new),
                    listener, errorListener);
        }

        public void cancelAll() {
            requestQueue.cancelAll(this);
        }
    }

    public class Programs {

        /**
         * The programme's details (texts, people, ratings, media, links) without broadcast times
         * or channels. An unknown programme answers 404.
         */
        public void getProgramInfo(ProgramModel program, Response.Listener<ProgramModel> listener, Response.ErrorListener errorListener) {
            get(HOST + "/broadcast-v5/program?id=" + encode(program.programId), this,
                    json -> new ProgramModel(json.getJSONObject("program")), listener, errorListener);
        }
    }

    public class Locations {

        /**
         * The position of the first GB postcode the geocoding answer holds; null when it holds
         * none.
         */
        public void getLocationForZip(String zip, Response.Listener<Location> listener, Response.ErrorListener errorListener) {
            get(GEOCODE_HOST + "/geocode/json?address=" + encode(zip) + "&region=gb", this, json -> {
                JSONArray results = json.getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    JSONObject result = results.getJSONObject(i);
                    JSONObject single = new JSONObject().put("results", new JSONArray().put(result));
                    if (!LocationsModel.fromJSONObject(single).locations.isEmpty()) {
                        JSONObject position = result.getJSONObject("geometry").getJSONObject("location");
                        Location location = new Location("geocode");
                        location.setLatitude(position.getDouble("lat"));
                        location.setLongitude(position.getDouble("lng"));
                        return location;
                    }
                }
                return null;
            }, listener, errorListener);
        }
    }
}
