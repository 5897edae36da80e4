/*
 * Immutable result of MotdKern.ping: the player counts to show, the MOTD sections and the optional
 * version line with its protocol number. The section list is stored as passed in, not copied.
 */
package me.SybeDex.motd.kern;

import java.util.List;

/** Alles, was die Plattform für die Antwort auf den Server-Ping braucht. */
public final class PingDaten {

    private final int online;
    private final int max;
    private final List<Abschnitt> beschreibung;
    private final boolean versionAktiv;
    private final String versionText;
    private final int versionProtokoll;

    public PingDaten(int online, int max, List<Abschnitt> beschreibung, boolean versionAktiv, String versionText, int versionProtokoll) {
        this.online = online;
        this.max = max;
        this.beschreibung = beschreibung;
        this.versionAktiv = versionAktiv;
        this.versionText = versionText;
        this.versionProtokoll = versionProtokoll;
    }

    public int online() {
        return online;
    }

    public int max() {
        return max;
    }

    public List<Abschnitt> beschreibung() {
        return beschreibung;
    }

    public boolean hatBeschreibung() {
        // False when the MOTD resolved to nothing; ping still returns counts and version data in
        // that case.
        return !beschreibung.isEmpty();
    }

    public boolean versionAktiv() {
        return versionAktiv;
    }

    public String versionText() {
        return versionText;
    }

    public int versionProtokoll() {
        return versionProtokoll;
    }
}
