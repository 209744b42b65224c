/*
 * Builds a fixed in-memory TV schedule once, in the constructor. It sets up ten channels and three
 * providers, then lays a rotation of slots on each of channels 1 to 8. Each rotation covers nine
 * days that run from 06:00 to 06:00, starting with yesterday's, and any slot that would overrun
 * 06:00 is replaced by a shopping filler. Channel 1 is then copied unchanged onto 9 and an hour
 * later, not live, onto 10, and everything is merged into one list sorted by start. Programmes are
 * shared by id across airings, so a broadcast is marked new only on the first airing of a
 * latest-season episode. The query methods only read this state and render Gson objects.
 * broadcasts() groups the same programme and start across channels, capping the number of groups.
 */
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The stand-in's own guide data: providers, channels, programmes and a schedule laid out day by
 * day (each day from 06:00 to 06:00) from yesterday to seven days ahead of the day it is built on.
 * Times are in milliseconds, game times in seconds.
 */
final class GuideData {
    static final String IMAGES = "https://api.tvguide.example/images/";
    private static final long MINUTE = 60_000L;
    private static final int DAYS = 9;

    static final class Channel {
        final int id;
        final String name, callsign;
        final String[] numbers;

        Channel(int id, String name, String callsign, String... numbers) {
            this.id = id;
            this.name = name;
            this.callsign = callsign;
            this.numbers = numbers;
        }
    }

    static final class Provider {
        final String id, name;
        final List<Channel> channels = new ArrayList<>();

        Provider(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Programme {
        String id, title, genre, intro, about, episodeTitle, altTitle, year, imdbId, rtLink, mediaKey;
        int type, minutes, season, episode, episodesTotal, rt;
        long seriesId, gameTime;
        double imdb;
        boolean live, latestSeason, poster;
        final List<String[]> actors = new ArrayList<>(), crew = new ArrayList<>();
    }

    static final class Broadcast {
        final Programme p;
        final Channel channel;
        final long start, end;
        final boolean isNew, live;

        Broadcast(Programme p, Channel channel, long start, long end, boolean isNew, boolean live) {
            this.p = p;
            this.channel = channel;
            this.start = start;
            this.end = end;
            this.isNew = isNew;
            this.live = live;
        }
    }

    /** A series: seasons of ten episodes; new episodes come from the last season, one a day. */
    private static final class Series {
        final long id;
        final String title, genre, about, director;
        final int type, minutes, seasons, perSeason;
        final String[] cast;
        int nextNew, nextRerun, newDay = -1;

        Series(long id, String title, int type, int minutes, int seasons, String genre, String about, String director, String... cast) {
            this.id = id;
            this.title = title;
            this.type = type;
            this.minutes = minutes;
            this.seasons = seasons;
            this.perSeason = 10;
            this.genre = genre;
            this.about = about;
            this.director = director;
            this.cast = cast;
        }
    }

    private interface Next {
        Programme next(long start);
    }

    private static final class Slot {
        final int minutes;
        final Next next;

        Slot(int minutes, Next next) {
            this.minutes = minutes;
            this.next = next;
        }
    }

    private static final String[] EPISODE_TITLES = {"Low Water", "The Crossing", "Old Debts", "Salt", "Night Shift",
            "The Letter", "Homecoming", "Undertow", "Second Chances", "Open Water", "Lanterns", "The Quiet Room", "Slack Tide"};
    private static final String[] TEAMS = {"Rovers", "Athletic", "United", "City", "Wanderers", "Albion", "Rangers", "Town", "Harriers"};
    /** title, year, genre, IMDb, Rotten Tomatoes (0: none), original title, actor:role;..., director, about */
    private static final String[][] MOVIES = {
            {"The Long Tide", "2012", "Drama", "7.8", "91", "", "Ada Marsh:Nell Price;Tom Greaves:Arthur Price", "Helen Carr",
                    "A fisherman's daughter fights to keep the family boat afloat."},
            {"Glass Harbour", "2019", "Thriller", "6.4", "58", "", "Marcus Reed:Leo Grant;Lena Voss:Dr Anna Berg", "Jonas Pike",
                    "A harbour pilot finds a body in a ship that never docked."},
            {"Northern Lights Express", "2008", "Adventure", "7.1", "80", "", "Owen Hale:Finn;Priya Kaul:Maya", "Helen Carr",
                    "Two strangers share a sleeper train north in the worst winter in decades."},
            {"A Quiet Fortune", "1997", "Comedy", "5.9", "0", "", "Sam Whitlow:Gerald;Ruth Okafor:Margaret", "Jonas Pike",
                    "A retired butler inherits a fortune nobody is allowed to mention."},
            {"The Last Train", "2015", "Drama", "7.4", "88", "Le Dernier Train", "Lena Voss:Claire;Marcus Reed:Henri", "Helen Carr",
                    "A conductor's last night on the line before the railway closes."},
            {"Signal Lost", "2021", "Science Fiction", "6.8", "72", "", "Priya Kaul:Cmdr Asha Rao;Tom Greaves:Ellis", "Jonas Pike",
                    "A relay station loses contact with the ship it was built to guide home."},
            {"Iron Meadow", "2016", "War", "8.1", "95", "", "Owen Hale:Capt Reeve;Ada Marsh:Alice", "Helen Carr",
                    "A farm on the front line becomes a field hospital for one long summer."},
            {"Paper Kingdoms", "2005", "Family", "6.1", "0", "", "Ruth Okafor:Gran;Sam Whitlow:Milo", "Jonas Pike",
                    "A boy builds a kingdom out of newspapers and his gran moves in."}};

    final Map<Integer, Channel> channels = new LinkedHashMap<>();
    final Map<String, Provider> providers = new LinkedHashMap<>();
    final Map<String, Programme> programmes = new HashMap<>();
    final Map<Long, String> seriesTitles = new HashMap<>();
    /** Every broadcast in start order, and each channel's own. */
    final List<Broadcast> broadcasts = new ArrayList<>();
    final Map<Integer, List<Broadcast>> byChannel = new HashMap<>();

    private final Set<String> aired = new HashSet<>();
    private int nextEvent, nextMovie, nextMatch, nextDoc, nextShow;
    /** The day lay() is filling, 0 for yesterday. */
    private int day;

    GuideData() {
        String[][] channelRows = {{"1", "One TV", "ONE", "1,101"}, {"2", "Two TV", "TWO", "2,102"}, {"3", "Channel Three", "THREE", "3,103"},
                {"4", "Sport Arena", "SPORT", "401"}, {"5", "Cinema One", "CINEMA", "301"}, {"6", "Kids Zone", "KIDS", "70"},
                {"7", "Docs Plus", "DOCS", "54"}, {"8", "Night Owl", "OWL", "888"}, {"9", "One TV HD", "ONEHD", "115"},
                {"10", "One TV +1", "ONE1", "201"}};
        for (String[] row : channelRows) {
            int id = Integer.parseInt(row[0]);
            channels.put(id, new Channel(id, row[1], row[2], row[3].split(",")));
            byChannel.put(id, new ArrayList<>());
        }
        addProvider("1", "Aerial TV", 1, 2, 3, 6, 7, 10);
        addProvider("2", "Satellite TV", 1, 9, 2, 3, 4, 5, 6, 7, 8, 10);
        addProvider("3", "Cable TV", 1, 9, 2, 3, 4, 5, 8);

        Series harbour = new Series(301, "Harbour Lights", 300, 60, 3, "Drama", "A coastal town keeps its secrets until the tide turns.",
                "Jonas Pike", "Ada Marsh:DI Kate Rowe", "Owen Hale:Sgt Tom Birch");
        Series desk = new Series(302, "The Night Desk", 300, 60, 2, "Crime", "A newspaper's night staff chase the stories nobody else will.",
                "Helen Carr", "Marcus Reed:Sam Cole", "Priya Kaul:Nadia Shah");
        Series island = new Series(401, "Island Escape", 400, 60, 2, "Reality", "Twelve strangers, one island and a boat that leaves in six weeks.",
                null, "Ruth Okafor:Host");
        Series coasts = new Series(501, "Wild Coasts", 500, 60, 2, "Nature", "The shorelines of Britain through a year of storms and calm.",
                null, "Lena Voss:Narrator");
        Series quiz = new Series(601, "Quiz Royale", 600, 30, 3, "Quiz", "Four players, nine rounds and one crown.", null, "Sam Whitlow:Host");
        Series rabbits = new Series(701, "Rocket Rabbits", 700, 30, 2, "Animation", "Three rabbits build a rocket out of whatever the farm throws away.",
                null, "Tom Greaves:Captain Hop (voice)");
        Series afterDark = new Series(801, "After Dark Stories", 800, 60, 1, "Drama", "Late-night tales for grown-ups, one stranger than the next.",
                "Helen Carr", "Lena Voss:The Stranger");

        Slot news = new Slot(30, start -> event("News Today", 900, 30, "News", "The day's headlines from around the UK.", "news", true));
        Slot movie = new Slot(120, start -> movie(nextMovie++ % MOVIES.length));
        Slot show = new Slot(60, start -> oneOff(600, "Entertainment", nextShow++, "Saturday Night Laughs", "Stand-Up Showcase", "Talent Street"));
        Slot doc = new Slot(60, start -> oneOff(500, "Documentary", nextDoc++, "Inside the Engine", "The Salt Road", "Cities at Night"));
        Slot match = new Slot(120, start -> {
            int i = nextMatch++;
            Programme p = event(TEAMS[i % TEAMS.length] + " v " + TEAMS[(i * 3 + 1) % TEAMS.length], 200, 120, "Football",
                    "Live league football.", "football", true);
            p.gameTime = start / 1000 + 5 * 60;
            return p;
        });
        Slot classic = new Slot(120, start -> {
            int i = nextMatch++;
            Programme p = event("Classic Match: " + TEAMS[(i + 2) % TEAMS.length] + " v " + TEAMS[(i + 5) % TEAMS.length], 200, 120,
                    "Football", "A famous league match shown in full.", "football", false);
            p.gameTime = start / 1000 - 400L * 24 * 3600;
            return p;
        });
        Slot roundup = new Slot(60, start -> event("Sports Roundup", 200, 60, "Sport", "Results, goals and talking points.", "sport", false));

        lay(1, news, episodes(harbour, false), episodes(quiz, false), show, episodes(harbour, true), movie, news, episodes(desk, false));
        lay(2, episodes(rabbits, false), episodes(rabbits, false), episodes(coasts, false), episodes(island, false), episodes(island, true), movie, show);
        lay(3, news, episodes(desk, false), episodes(quiz, true), episodes(desk, true), doc, movie, news);
        lay(4, match, roundup, classic);
        lay(5, movie);
        lay(6, episodes(rabbits, false), episodes(rabbits, true));
        lay(7, episodes(coasts, false), episodes(coasts, true), doc);
        lay(8, episodes(afterDark, false), show, news);
        mirror(1, 9, 0);
        mirror(1, 10, 60 * MINUTE);
        for (List<Broadcast> list : byChannel.values()) broadcasts.addAll(list);
        broadcasts.sort((a, b) -> Long.compare(a.start, b.start));
    }

    private void addProvider(String id, String name, int... channelIds) {
        Provider provider = new Provider(id, name);
        for (int channelId : channelIds) provider.channels.add(channels.get(channelId));
        providers.put(id, provider);
    }

    /** Lays the slots out in turn on each day; a slot that would run past 06:00 gives way to teleshopping. */
    private void lay(int channelId, Slot... rotation) {
        Channel channel = channels.get(channelId);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis() - 6 * 60 * MINUTE);
        calendar.set(Calendar.HOUR_OF_DAY, 6);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        int turn = 0;
        for (day = 0; day < DAYS; day++) {
            long t = calendar.getTimeInMillis();
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            long dayEnd = calendar.getTimeInMillis();
            while (t < dayEnd) {
                Slot slot = rotation[turn % rotation.length];
                Programme p;
                if (t + slot.minutes * MINUTE <= dayEnd) {
                    p = slot.next.next(t);
                    turn++;
                } else {
                    p = event("Night Shopping", 900, (int) ((dayEnd - t) / MINUTE), "Shopping", "Bargains until the morning.", null, false);
                }
                long end = t + p.minutes * MINUTE;
                boolean first = aired.add(p.id);
                byChannel.get(channelId).add(new Broadcast(p, channel, t, end, first && p.latestSeason, p.live));
                t = end;
            }
        }
    }

    /** Copies a channel's schedule onto another, shifted by shiftMs; shifted broadcasts are not live. */
    private void mirror(int from, int to, long shiftMs) {
        for (Broadcast b : byChannel.get(from)) {
            byChannel.get(to).add(new Broadcast(b.p, channels.get(to), b.start + shiftMs, b.end + shiftMs, b.isNew, b.live && shiftMs == 0));
        }
    }

    private Programme event(String title, int type, int minutes, String genre, String about, String mediaKey, boolean live) {
        Programme p = new Programme();
        p.id = "ev" + (++nextEvent);
        p.title = title;
        p.type = type;
        p.minutes = minutes;
        p.genre = genre;
        p.intro = genre;
        p.about = about;
        p.mediaKey = mediaKey;
        p.live = live;
        programmes.put(p.id, p);
        return p;
    }

    private Programme oneOff(int type, String genre, int turn, String... titles) {
        String id = "show" + type + "-" + turn % titles.length;
        Programme p = programmes.get(id);
        if (p == null) {
            p = new Programme();
            p.id = id;
            p.title = titles[turn % titles.length];
            p.type = type;
            p.minutes = 60;
            p.genre = genre;
            p.intro = genre;
            p.about = p.title + ", a one-off special.";
            p.mediaKey = "show-" + type;
            programmes.put(id, p);
        }
        return p;
    }

    private Programme movie(int index) {
        String id = "mv" + (index + 1);
        Programme p = programmes.get(id);
        if (p == null) {
            String[] row = MOVIES[index];
            p = new Programme();
            p.id = id;
            p.title = row[0];
            p.year = row[1];
            p.genre = row[2];
            p.intro = row[2] + " from " + row[1];
            p.imdb = Double.parseDouble(row[3]);
            p.imdbId = "tt" + (9100001 + index);
            p.rt = Integer.parseInt(row[4]);
            p.rtLink = p.rt > 0 ? "https://reviews.example/m/" + row[0].toLowerCase(Locale.UK).replace(' ', '_') : null;
            p.altTitle = row[5].isEmpty() ? null : row[5];
            for (String actor : row[6].split(";")) p.actors.add(new String[]{actor.split(":")[0], actor.split(":")[1], "Actor"});
            p.crew.add(new String[]{row[7], null, "Director"});
            p.about = row[8];
            p.type = 100;
            p.minutes = 120;
            p.mediaKey = id;
            p.poster = true;
            programmes.put(id, p);
        }
        return p;
    }

    /**
     * The next episode: a fresh slot shows the next one of the last season at its first turn of
     * the day; otherwise an earlier season is rerun (the only one when there is one).
     */
    private Slot episodes(Series s, boolean fresh) {
        return new Slot(s.minutes, start -> {
            int season, episode;
            if (fresh && s.newDay != day) {
                s.newDay = day;
                season = s.seasons;
                episode = s.nextNew++ % s.perSeason + 1;
            } else if (s.seasons == 1) {
                season = 1;
                episode = s.nextRerun++ % s.perSeason + 1;
            } else {
                int i = s.nextRerun++ % (s.perSeason * (s.seasons - 1));
                season = i / s.perSeason + 1;
                episode = i % s.perSeason + 1;
            }
            String id = String.format(Locale.UK, "ep%d-%d-%02d", s.id, season, episode);
            Programme p = programmes.get(id);
            if (p == null) {
                p = new Programme();
                p.id = id;
                p.title = s.title;
                p.type = s.type;
                p.minutes = s.minutes;
                p.genre = s.genre;
                p.seriesId = s.id;
                p.season = season;
                p.episode = episode;
                p.episodesTotal = s.perSeason;
                p.episodeTitle = EPISODE_TITLES[(season * s.perSeason + episode) % EPISODE_TITLES.length];
                p.intro = s.genre;
                p.about = s.about;
                p.latestSeason = season == s.seasons;
                p.mediaKey = "series-" + s.id;
                for (String actor : s.cast) p.actors.add(new String[]{actor.split(":")[0], actor.split(":")[1], "Actor"});
                if (s.director != null) p.crew.add(new String[]{s.director, null, "Director"});
                programmes.put(id, p);
                seriesTitles.put(s.id, s.title);
            }
            return p;
        });
    }

    // ---- queries ----

    /** The provider's channels; "0" and "all" stand for every channel; null for an unknown provider. */
    List<Channel> providerChannels(String providerId) {
        if ("0".equals(providerId) || "all".equalsIgnoreCase(providerId)) return new ArrayList<>(channels.values());
        Provider provider = providers.get(providerId);
        return provider == null ? null : provider.channels;
    }

    static String channelsLabel(int count) {
        return count + " channels";
    }

    JsonObject providersJson() {
        JsonArray list = new JsonArray();
        for (Provider provider : providers.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", provider.id);
            o.addProperty("name", provider.name);
            o.addProperty("channels_count", channelsLabel(provider.channels.size()));
            list.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("providers", list);
        return o;
    }

    /** Each channel with the broadcast airing at time and the next two. */
    JsonObject overview(long time, List<Channel> list) {
        JsonArray result = new JsonArray();
        for (Channel channel : list) {
            JsonObject o = channelJson(channel);
            o.addProperty("callsign", channel.callsign);
            o.addProperty("icon_url", IMAGES + "channels/" + channel.id + ".png");
            JsonArray items = new JsonArray();
            for (Broadcast b : byChannel.get(channel.id)) {
                if (b.end > time && items.size() < 3) items.add(broadcastJson(b, List.of(channel)));
            }
            o.add("broadcasts", items);
            result.add(o);
        }
        JsonObject o = new JsonObject();
        o.add("channels", result);
        return o;
    }

    /** Broadcasts matching the test, one entry per programme and start with all its channels. */
    JsonObject broadcasts(Predicate<Broadcast> test, int limit) {
        Map<String, List<Broadcast>> groups = new LinkedHashMap<>();
        for (Broadcast b : broadcasts) {
            String key = b.p.id + "@" + b.start;
            if (test.test(b) && (groups.containsKey(key) || groups.size() < limit)) {
                groups.computeIfAbsent(key, k -> new ArrayList<>()).add(b);
            }
        }
        JsonArray list = new JsonArray();
        for (List<Broadcast> group : groups.values()) {
            List<Channel> chs = new ArrayList<>();
            for (Broadcast b : group) chs.add(b.channel);
            list.add(broadcastJson(group.get(0), chs));
        }
        JsonObject o = new JsonObject();
        o.add("broadcasts", list);
        return o;
    }

    /** Title, episode title, original title or a person's name containing the text, ignoring case. */
    static boolean matches(Programme p, String text) {
        String q = text.toLowerCase(Locale.UK);
        List<String> fields = new ArrayList<>(List.of(p.title));
        if (p.episodeTitle != null) fields.add(p.episodeTitle);
        if (p.altTitle != null) fields.add(p.altTitle);
        for (String[] person : p.actors) fields.add(person[0]);
        for (String[] person : p.crew) fields.add(person[0]);
        for (String field : fields) {
            if (field.toLowerCase(Locale.UK).contains(q)) return true;
        }
        return false;
    }

    static JsonObject channelJson(Channel channel) {
        JsonObject o = new JsonObject();
        o.addProperty("channel_id", channel.id);
        o.addProperty("channel_name", channel.name);
        JsonArray numbers = new JsonArray();
        for (String number : channel.numbers) numbers.add(number);
        o.add("channel_numbers", numbers);
        o.addProperty("channel_icon_id", channel.id);
        return o;
    }

    static JsonObject broadcastJson(Broadcast b, List<Channel> chs) {
        JsonObject o = programJson(b.p);
        o.addProperty("start", b.start);
        o.addProperty("end", b.end);
        o.addProperty("duration", (b.end - b.start) / MINUTE);
        o.addProperty("is_live", b.live);
        o.addProperty("is_new", b.isNew);
        JsonArray list = new JsonArray();
        for (Channel channel : chs) list.add(channelJson(channel));
        o.add("channels", list);
        return o;
    }

    /** The programme's own details, without times or channels. */
    static JsonObject programJson(Programme p) {
        JsonObject o = new JsonObject();
        o.addProperty("program_id", p.id);
        o.addProperty("title", p.title);
        o.addProperty("type", p.type);
        JsonArray genres = new JsonArray();
        genres.add(p.genre);
        o.add("genres", genres);
        o.addProperty("description_intro", p.intro);
        o.addProperty("description_short", p.about);
        if (p.seriesId != 0) {
            o.addProperty("series_id", p.seriesId);
            o.addProperty("series_followable", true);
            o.addProperty("season", p.season);
            o.addProperty("episode", p.episode);
            o.addProperty("episodes_total", p.episodesTotal);
            o.addProperty("episode_title", p.episodeTitle);
            o.addProperty("description_long", "Season " + p.season + ", episode " + p.episode + ": " + p.episodeTitle + ". " + p.about);
        }
        if (p.type == 100) {
            o.addProperty("release_year", p.year);
            o.addProperty("alternative_title", p.altTitle);
            o.addProperty("description_long", p.about + " Directed by " + p.crew.get(0)[0] + ".");
        }
        if (p.gameTime != 0) o.addProperty("game_time", p.gameTime);
        o.add("actors", people(p.actors));
        o.add("crew", people(p.crew));
        JsonArray ratings = new JsonArray();
        if (p.imdb > 0) {
            JsonObject r = new JsonObject();
            r.addProperty("source", "imdb");
            r.addProperty("score", p.imdb);
            r.addProperty("id", p.imdbId);
            ratings.add(r);
        }
        if (p.rt > 0) {
            JsonObject r = new JsonObject();
            r.addProperty("source", "rotten_tomatoes");
            r.addProperty("critics_rating", p.rt);
            r.addProperty("link", p.rtLink);
            ratings.add(r);
        }
        o.add("ratings", ratings);
        JsonArray media = new JsonArray();
        if (p.mediaKey != null) {
            if (p.poster) media.add(media("poster", IMAGES + "media/" + p.mediaKey + "-poster.png", 1));
            media.add(media("fanart", IMAGES + "media/" + p.mediaKey + "-fanart.png", 2));
        }
        o.add("media", media);
        JsonArray urls = new JsonArray();
        JsonObject permalink = new JsonObject();
        permalink.addProperty("type", "permalink");
        permalink.addProperty("url", "https://tvguide.example/program/" + p.id);
        urls.add(permalink);
        o.add("urls", urls);
        return o;
    }

    private static JsonArray people(List<String[]> people) {
        JsonArray list = new JsonArray();
        for (String[] person : people) {
            JsonObject o = new JsonObject();
            o.addProperty("name", person[0]);
            o.addProperty("role", person[1]);
            o.addProperty("function", person[2]);
            list.add(o);
        }
        return list;
    }

    private static JsonObject media(String type, String url, int order) {
        JsonObject o = new JsonObject();
        o.addProperty("type", type);
        o.addProperty("url", url);
        o.addProperty("sort_order", order);
        o.addProperty("credit", "TV Guide stand-in");
        return o;
    }
}
