/*
 * Writes PingData pieces into a PaperServerListPingEvent: component MOTD, shown player count,
 * version text and protocol, and the hover sample, and also sends JSON messages to Adventure
 * audiences. Every setter catches Throwable, so one unsupported feature leaves the rest of the
 * MOTD intact, and it warns once per feature through a volatile flag. The hover sample prefers the
 * listed-player API found reflectively in Listed and otherwise falls back to player profiles,
 * whose names are cut to 16 characters.
 */
package me.SybeDex.motd.bukkit;

import com.destroystokyo.paper.event.server.PaperServerListPingEvent;
import com.destroystokyo.paper.profile.PlayerProfile;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import me.SybeDex.motd.adventure.AdventureBuilder;
import me.SybeDex.motd.core.Section;
import me.SybeDex.motd.core.ServerPlatform;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.event.server.ServerListPingEvent;

final class PaperBridge {

    private static final char SECTION = '\u00A7';
    /**
     * Longest sample line that the profile fallback keeps.
     */
    private static final int NAME_LIMIT = 16;

    /**
     * One flag per feature, so each kind of failure is warned about once.
     */
    private static volatile boolean motdReported;
    private static volatile boolean countReported;
    private static volatile boolean versionReported;
    private static volatile boolean sampleReported;
    private static volatile boolean shortReported;

    private PaperBridge() {
    }

    static void reporter(ServerPlatform platform) {
        AdventureBuilder.reporter(platform);
    }

    /**
     * Returns -1 when the event is not Paper's.
     */
    static int protocol(ServerListPingEvent event) {
        if (event instanceof PaperServerListPingEvent) {
            return ((PaperServerListPingEvent) event).getClient().getProtocolVersion();
        }
        return -1;
    }

    /**
     * Non-Paper events are ignored; on failure the real count stays shown.
     */
    static void setPlayerCount(ServerListPingEvent event, int online, ServerPlatform platform) {
        if (!(event instanceof PaperServerListPingEvent)) return;
        try {
            ((PaperServerListPingEvent) event).setNumPlayers(online);
        } catch (Throwable error) {
            if (!countReported) {
                countReported = true;
                platform.warn("Die Spielerzahl konnte nicht gesetzt werden, deshalb bleibt die echte "
                        + "Zahl stehen. Der Rest der MOTD ist davon nicht betroffen.", error);
            }
        }
    }

    /**
     * The '&' version text becomes a '§' string because setVersion takes a plain string.
     */
    static void versionDisplay(ServerListPingEvent event, String legacy, int protocol, ServerPlatform platform) {
        if (!(event instanceof PaperServerListPingEvent)) return;
        try {
            PaperServerListPingEvent paper = (PaperServerListPingEvent) event;
            paper.setVersion(AdventureBuilder.legacyToString(legacy));
            paper.setProtocolVersion(protocol);
        } catch (Throwable error) {
            if (!versionReported) {
                versionReported = true;
                platform.warn("Die Versionsanzeige konnte nicht gesetzt werden. Der Rest der MOTD ist "
                        + "davon nicht betroffen.", error);
            }
        }
    }

    /**
     * Typed Object so the caller can pass any CommandSender; false, for unparseable JSON or a
     * non-Audience, tells the caller to send plain text.
     */
    static boolean sendJson(Object audience, String json) {
        try {
            Component component = AdventureBuilder.fromJson(json);
            if (component == null || !(audience instanceof Audience)) return false;
            ((Audience) audience).sendMessage(component);
            return true;
        } catch (Throwable error) {
            return false;
        }
    }

    static void sample(ServerListPingEvent event, List<String> names, ServerPlatform platform) {
        if (!(event instanceof PaperServerListPingEvent)) return;
        PaperServerListPingEvent paper = (PaperServerListPingEvent) event;

        // Every line is converted from '&' to '§' codes before either writer sees it.
        List<String> converted = new ArrayList<>(names.size());
        for (String name : names) {
            converted.add(AdventureBuilder.legacyToString(name));
        }

        try {
            if (writeListed(paper, converted)) return;
            writeProfiles(paper, converted, platform);
        } catch (Throwable error) {
            if (!sampleReported) {
                sampleReported = true;
                platform.warn("Die Hover-Liste konnte nicht gesetzt werden und bleibt deshalb leer. "
                        + "Der Rest der MOTD ist davon nicht betroffen.", error);
            }
        }
    }

    /**
     * Replaces the contents of the live listed-players list with one entry per line, each under a
     * random UUID. Returns false when the API was not found or anything fails, which makes
     * sample() fall back to writeProfiles.
     */
    @SuppressWarnings("unchecked")
    private static boolean writeListed(PaperServerListPingEvent paper, List<String> names) {
        if (Listed.GETTER == null || Listed.INFO == null) return false;
        try {
            Object live = Listed.GETTER.invoke(paper);
            if (!(live instanceof List)) return false;
            List<Object> list = (List<Object>) live;
            list.clear();
            for (String name : names) {
                list.add(Listed.INFO.newInstance(name, UUID.randomUUID()));
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Clears the live profile sample and adds one exact profile per line, with a random UUID since
     * the entries serve only as display lines; the first cut line triggers one warning.
     */
    private static void writeProfiles(PaperServerListPingEvent paper, List<String> names, ServerPlatform platform) {
        List<PlayerProfile> profiles = paper.getPlayerSample();
        profiles.clear();
        for (String name : names) {
            String cut = shorten(name);
            if (cut.length() < name.length() && !shortReported) {
                shortReported = true;
                platform.warn("Diese Server-Version erlaubt in der Hover-Liste nur 16 Zeichen pro Zeile, "
                        + "deshalb werden längere Zeilen gekürzt. Ab Minecraft 1.20.6 gilt diese Grenze "
                        + "nicht mehr.", null);
            }
            profiles.add(Bukkit.createProfileExact(UUID.randomUUID(), cut));
        }
    }

    /**
     * A 20-character line whose 16th character is '§' comes back as its first 15 characters; if
     * the 16th is a letter, all 16 are kept.
     */
    private static String shorten(String text) {
        if (text.length() <= NAME_LIMIT) return text;
        String cut = text.substring(0, NAME_LIMIT);
        // drop a trailing colour-code marker that would lose its code character
        if (cut.charAt(NAME_LIMIT - 1) == SECTION) {
            cut = cut.substring(0, NAME_LIMIT - 1);
        }
        return cut;
    }

    /**
     * Applies to any ServerListPingEvent; returning false, also when the component method is
     * missing, makes the caller set the legacy string MOTD instead.
     */
    static boolean description(ServerListPingEvent event, List<Section> sections, ServerPlatform platform) {
        try {
            event.motd(AdventureBuilder.build(sections));
            return true;
        } catch (Throwable error) {
            if (!motdReported) {
                motdReported = true;
                platform.warn("Die MOTD konnte nicht als Komponente gesetzt werden, deshalb wird auf "
                        + "einfachen Farbtext ausgewichen - Sprites gehen dabei verloren. Ereignisklasse: "
                        + event.getClass().getName(), error);
            }
            return false;
        }
    }

    /**
     * Holder resolved on first use by writeListed: the getListedPlayers getter and the
     * ListedPlayerInfo(String, UUID) constructor, looked up once. Both stay null if either lookup
     * fails, so a half-found API is never used.
     */
    private static final class Listed {

        static final Method GETTER;
        static final Constructor<?> INFO;

        static {
            Method getter = null;
            Constructor<?> info = null;
            try {
                getter = PaperServerListPingEvent.class.getMethod("getListedPlayers");
                Class<?> cls = Class.forName("com.destroystokyo.paper.event.server.PaperServerListPingEvent$ListedPlayerInfo");
                info = cls.getConstructor(String.class, UUID.class);
            } catch (Throwable ignored) {
                getter = null;
                info = null;
            }
            GETTER = getter;
            INFO = info;
        }
    }
}
