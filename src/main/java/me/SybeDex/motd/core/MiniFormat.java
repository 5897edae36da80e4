/*
 * Turns a string that mixes angle-bracket tags and &-codes into a flat list of runs, each a piece
 * of text with one fully resolved style, and renders such a list as a one-line JSON text component
 * or as an &-code string. split hands the text to parse, which walks it character by character
 * and gathers plain text in a buffer. Each time a tag or code is about to change the current Stil,
 * schreibe first flushes that buffer as a Run. Opening tags push a snapshot of the style onto a
 * stack and closing tags pop it, while gradient and rainbow blocks are parsed again on their own
 * and split into one run per character with an interpolated colour. toJson and toLegacy only
 * read the finished runs.
 */
package me.SybeDex.motd.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Ein gruppierender Parser für Mini-Format.
 *
 * Der Parser arbeitet über den gesamten Text: Tags wirken offen wie
 * in MiniMessage ({@code <bold>wirkt weiter</bold> danach wieder normal}),
 * Verkettungen ({@code <bold><red>}) funktionieren, und Verläufe verteilen
 * echte Farbstopps über die einzelnen Buchstaben.
 *
 * Das Ergebnis lässt sich als JSON-Komponente in Form einer Zeichenkette
 * oder als klassischer &-Code-Text ausgeben.
 */
public final class MiniFormat
{
    /** Ein Textabschnitt mit vollständig aufgelöstem Stil. */
    public static final class Run
    {
        /**
         * Values are copied out of a Stil when the run is built, so a run keeps its look while the
         * parser goes on mutating that Stil; the outer class reads these private fields directly.
         */
        private final String text;
        private final String farbe;
        private final boolean fett;
        private final boolean kursiv;
        private final boolean unterstrichen;
        private final boolean durchgestrichen;
        private final boolean verschleiert;

        /**
         * Takes a snapshot field by field instead of keeping the Stil reference, which is what
         * lets parse reuse one mutable Stil for the whole text.
         */
        Run(String text, Stil stil)
        {
            this.text = text;
            farbe = stil.farbe;
            fett = stil.fett;
            kursiv = stil.kursiv;
            unterstrichen = stil.unterstrichen;
            durchgestrichen = stil.durchgestrichen;
            verschleiert = stil.verschleiert;
        }

        /** Der Klartext dieses Abschnitts. */
        public String text()
        {
            return text;
        }

        /** Hex-Farbe dieses Abschnitts oder {@code null} für die Grundfarbe. */
        public String farbe()
        {
            return farbe;
        }
    }

    /**
     * Mutable style state of the parser; farbe holds an uppercase "#RRGGBB" string or null for the
     * base colour, and each flag is simply on or off with nothing inherited.
     */
    static final class Stil
    {
        String farbe;
        boolean fett;
        boolean kursiv;
        boolean unterstrichen;
        boolean durchgestrichen;
        boolean verschleiert;

        /**
         * Used for the tag stack and as the starting point of a nested parse, so later changes to
         * the working style never reach a saved one.
         */
        Stil kopie()
        {
            final Stil neu = new Stil();
            neu.farbe = farbe;
            neu.fett = fett;
            neu.kursiv = kursiv;
            neu.unterstrichen = unterstrichen;
            neu.durchgestrichen = durchgestrichen;
            neu.verschleiert = verschleiert;
            return neu;
        }

        /**
         * Clears colour and every flag, as done by reset tags, &r and each single-character colour
         * code.
         */
        void zuruecksetzen()
        {
            farbe = null;
            fett = false;
            kursiv = false;
            unterstrichen = false;
            durchgestrichen = false;
            verschleiert = false;
        }
    }

    /**
     * Lowercase tag names mapped to uppercase hex; gray and dark_gray also accept the grey
     * spelling, and only lookups are ever made.
     */
    private static final Map<String, String> FARBNAMEN = new LinkedHashMap<String, String>();
    /**
     * Code characters, looked up after lowercasing, mapped to the same hex values as the named
     * colours in the same order, so &c and <red> give the same colour.
     */
    private static final Map<Character, String> FARBCODES = new LinkedHashMap<Character, String>();

    static
    {
        FARBNAMEN.put("black", "#000000");
        FARBNAMEN.put("dark_blue", "#0000AA");
        FARBNAMEN.put("dark_green", "#00AA00");
        FARBNAMEN.put("dark_aqua", "#00AAAA");
        FARBNAMEN.put("dark_red", "#AA0000");
        FARBNAMEN.put("dark_purple", "#AA00AA");
        FARBNAMEN.put("gold", "#FFAA00");
        FARBNAMEN.put("gray", "#AAAAAA");
        FARBNAMEN.put("grey", "#AAAAAA");
        FARBNAMEN.put("dark_gray", "#555555");
        FARBNAMEN.put("dark_grey", "#555555");
        FARBNAMEN.put("blue", "#5555FF");
        FARBNAMEN.put("green", "#55FF55");
        FARBNAMEN.put("aqua", "#55FFFF");
        FARBNAMEN.put("red", "#FF5555");
        FARBNAMEN.put("light_purple", "#FF55FF");
        FARBNAMEN.put("yellow", "#FFFF55");
        FARBNAMEN.put("white", "#FFFFFF");

        FARBCODES.put('0', "#000000");
        FARBCODES.put('1', "#0000AA");
        FARBCODES.put('2', "#00AA00");
        FARBCODES.put('3', "#00AAAA");
        FARBCODES.put('4', "#AA0000");
        FARBCODES.put('5', "#AA00AA");
        FARBCODES.put('6', "#FFAA00");
        FARBCODES.put('7', "#AAAAAA");
        FARBCODES.put('8', "#555555");
        FARBCODES.put('9', "#5555FF");
        FARBCODES.put('a', "#55FF55");
        FARBCODES.put('b', "#55FFFF");
        FARBCODES.put('c', "#FF5555");
        FARBCODES.put('d', "#FF55FF");
        FARBCODES.put('e', "#FFFF55");
        FARBCODES.put('f', "#FFFFFF");
    }

    private MiniFormat()
    {
    }

    /**
     * True, wenn der Text mindestens ein bekanntes Mini-Format-Tag enthält.
     * Unbekannte Tags zählen nicht.
     */
    public static boolean hasTags(final String text)
    {
        // Checks every '<' against the nearest following '>'; &-codes are not looked at, so text
        // styled only with &-codes reports false.
        for (int i = 0; i < text.length(); i++)
        {
            if (text.charAt(i) == '<')
            {
                final int ende = text.indexOf('>', i);
                // ende > i + 1 rules out "<>" and a missing '>' (indexOf gives -1); for "a<b>", i
                // is 1, ende is 3 and "b" is tested.
                if (ende > i + 1 && istBekannt(text.substring(i + 1, ende)))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /** Zerlegt den Text in fortlaufende Stilabschnitte. */
    public static List<Run> split(final String text)
    {
        // The fresh Stil means parsing starts with the base colour and no formatting.
        final List<Run> ziel = new ArrayList<Run>();
        parse(text, new Stil(), ziel);
        return ziel;
    }

    /**
     * start is copied and never changed, which lets verlauf pass the caller's live style; the
     * stack is local, so tags inside one call cannot close tags opened by the enclosing call.
     */
    private static void parse(final String text, final Stil start, final List<Run> ziel)
    {
        Stil stil = start.kopie();
        final Deque<Stil> stapel = new ArrayDeque<Stil>();
        final StringBuilder puffer = new StringBuilder();

        int i = 0;
        while (i < text.length())
        {
            final char zeichen = text.charAt(i);

            // The length check keeps a trailing '&' from reading past the end; a '&' that legacy
            // rejects falls through and is kept as literal text.
            if (zeichen == '&' && i + 1 < text.length())
            {
                final int verbraucht = legacy(text, i, stil, puffer, ziel);
                if (verbraucht > 0)
                {
                    i += verbraucht;
                    continue;
                }
            }

            if (zeichen == '<')
            {
                final int ende = text.indexOf('>', i);
                // True for any '>' after the '<'; with no '>' at all the '<' is kept as literal
                // text.
                if (ende > i)
                {
                    final String tag = text.substring(i + 1, ende);
                    final String klein = tag.toLowerCase(Locale.ROOT);
                    // Gradient and rainbow are tested before istBekannt because they consume
                    // everything up to their matching closing tag instead of changing the running
                    // style.
                    if (klein.equals("gradient") || klein.startsWith("gradient:") || klein.equals("rainbow") || klein.startsWith("rainbow:"))
                    {
                        final String name = klein.startsWith("rainbow") ? "rainbow" : "gradient";
                        // Searching from just past the '>' with depth counting lets a gradient
                        // contain another gradient; without a closing tag the block runs to the
                        // end of the text.
                        final int schluss = findeSchluss(text, ende + 1, name);
                        final String innen = text.substring(ende + 1, schluss);
                        // Pending text is flushed first so it keeps the current colour and does
                        // not take part in the gradient.
                        schreibe(puffer, stil, ziel);
                        // Rainbow passes null stops, which verlauf takes as the signal to use
                        // regenbogen; the outer stil is not changed by the block.
                        verlauf(innen, stil, ziel, name.equals("rainbow") ? null : stopps(klein));
                        final int nachSchluss = text.indexOf('>', schluss);
                        // Jumps past the '>' of the closing tag; when there was no closing tag,
                        // schluss is text.length(), indexOf finds nothing and parsing ends.
                        i = nachSchluss < 0 ? text.length() : nachSchluss + 1;
                        continue;
                    }
                    else if (istBekannt(tag))
                    {
                        schreibe(puffer, stil, ziel);
                        // Any known closing tag pops the latest snapshot whatever its name, so
                        // "<red><bold>x</red>" returns to red without bold; a closing tag with an
                        // empty stack changes nothing.
                        if (klein.startsWith("/"))
                        {
                            if (!stapel.isEmpty())
                            {
                                stil = stapel.pop();
                            }
                        }
                        else if (klein.equals("reset") || klein.equals("r"))
                        {
                            // Reset drops all saved snapshots, so closing tags after it have
                            // nothing to restore.
                            stapel.clear();
                            stil.zuruecksetzen();
                        }
                        else
                        {
                            // The snapshot is taken before wende changes the style, which is
                            // exactly what the matching pop returns to; known tags wende does not
                            // handle, such as "gradientx", still push, so their closing tag pops
                            // back to the same style.
                            stapel.push(stil.kopie());
                            wende(klein, stil);
                        }
                        i = ende + 1;
                        continue;
                    }
                }
            }

            // Unknown tags reach here one character at a time, so "<foo>" stays as literal text.
            puffer.append(zeichen);
            i++;
        }
        // Final flush; text after the last style change would otherwise be lost.
        schreibe(puffer, stil, ziel);
    }

    /** Liest klassische &-Codes in derselben Stilpipeline. */
    private static int legacy(final String text, final int i, final Stil stil,
                              final StringBuilder puffer, final List<Run> ziel)
    {
        // Returns how many characters were consumed, or 0 when the sequence is no known code, in
        // which case parse keeps the '&' as text; character i + 1 exists because parse checked the
        // length.
        final char code = Character.toLowerCase(text.charAt(i + 1));
        // The hex form "&x&R&R&G&G&B&B" spans 14 characters from i to i + 13, so i + 13 must lie
        // inside the text before the pairs are read.
        if (code == 'x' && i + 13 < text.length())
        {
            final StringBuilder hex = new StringBuilder("#");
            for (int k = 0; k < 6; k++)
            {
                final int pos = i + 2 + k * 2;
                // Pairs sit at offsets 2, 4, ..., 12 from i; "&x&f&f&0&0&0&0" collects "#ff0000",
                // uppercased to "#FF0000" below, and any break in the pattern rejects the whole
                // sequence.
                if (text.charAt(pos) != '&' || !istHex(text.charAt(pos + 1)))
                {
                    return 0;
                }
                hex.append(text.charAt(pos + 1));
            }
            schreibe(puffer, stil, ziel);
            // Unlike the single-character colour codes, the hex form keeps the current formatting
            // flags and only replaces the colour.
            stil.farbe = hex.toString().toUpperCase(Locale.ROOT);
            return 14;
        }
        if (FARBCODES.containsKey(code))
        {
            schreibe(puffer, stil, ziel);
            // Single-character colour codes clear formatting before setting the colour, so "&l&cX"
            // leaves X red but not bold, while "&c&lX" is red and bold.
            stil.zuruecksetzen();
            stil.farbe = FARBCODES.get(code);
            return 2;
        }
        // Formatting codes only switch a flag on; only &r, a colour code or a reset tag switches
        // it off again.
        switch (code)
        {
            case 'k':
                schreibe(puffer, stil, ziel);
                stil.verschleiert = true;
                return 2;
            case 'l':
                schreibe(puffer, stil, ziel);
                stil.fett = true;
                return 2;
            case 'm':
                schreibe(puffer, stil, ziel);
                stil.durchgestrichen = true;
                return 2;
            case 'n':
                schreibe(puffer, stil, ziel);
                stil.unterstrichen = true;
                return 2;
            case 'o':
                schreibe(puffer, stil, ziel);
                stil.kursiv = true;
                return 2;
            case 'r':
                schreibe(puffer, stil, ziel);
                stil.zuruecksetzen();
                return 2;
            default:
                return 0;
        }
    }

    /** Verteilt Farben je sichtbarem Zeichen und behält andere Stile bei. */
    private static void verlauf(final String innen, final Stil stil, final List<Run> ziel,
                                final List<String> stopps)
    {
        // The inner text is parsed into its own list with the surrounding style as start, so tags
        // and &-codes inside a gradient still set formatting, while their colours are overwritten
        // per character below.
        final List<Run> innere = new ArrayList<Run>();
        parse(innen, stil, innere);
        // Counts characters of the parsed text, so tags inside the block do not shift the colour
        // positions.
        int gesamt = 0;
        for (final Run l : innere)
        {
            gesamt += l.text.length();
        }
        // An empty block adds no runs.
        if (gesamt == 0)
        {
            return;
        }

        int position = 0;
        for (final Run lauf : innere)
        {
            for (int k = 0; k < lauf.text.length(); k++)
            {
                // t runs evenly from 0 at the first character to 1 at the last; for 5 characters
                // it is 0, 0.25, 0.5, 0.75 and 1, and a single character gets 0, avoiding a
                // division by zero.
                final double t = gesamt == 1 ? 0D : (position / (double) (gesamt - 1));
                final Stil einzeln = new Stil();
                einzeln.farbe = stopps == null ? regenbogen(t) : mischung(stopps, t);
                // Each character becomes its own run, taking formatting from the inner run it
                // belongs to and colour only from the gradient.
                einzeln.fett = lauf.fett;
                einzeln.kursiv = lauf.kursiv;
                einzeln.unterstrichen = lauf.unterstrichen;
                einzeln.durchgestrichen = lauf.durchgestrichen;
                einzeln.verschleiert = lauf.verschleiert;
                ziel.add(new Run(String.valueOf(lauf.text.charAt(k)), einzeln));
                position++;
            }
        }
    }

    private static int findeSchluss(final String text, final int von, final String name)
    {
        // Returns the index of the '<' of the closing tag that matches the already open block, or
        // text.length() if none; depth starts at 1 for that block and rises with each nested
        // opening tag of the same name.
        final String auf = "<" + name;
        final String zu = "</" + name;
        int tiefe = 1;
        for (int i = von; i < text.length(); i++)
        {
            // Matching is case-insensitive and by prefix only, so "<gradient:red:blue>" and
            // "<gradientx>" both count as openings.
            final String rest = text.substring(i).toLowerCase(Locale.ROOT);
            if (rest.startsWith(zu))
            {
                tiefe--;
                if (tiefe == 0)
                {
                    return i;
                }
            }
            else if (rest.startsWith(auf))
            {
                tiefe++;
            }
        }
        return text.length();
    }

    private static List<String> stopps(final String tag)
    {
        // The tag arrives lowercased; everything after the first ':' is split on ':' and resolved
        // through farbwert, dropping pieces that are no colour, so "gradient:red:#00ff00" gives
        // "#FF5555" and "#00FF00".
        final List<String> farben = new ArrayList<String>();
        final int doppel = tag.indexOf(':');
        if (doppel >= 0)
        {
            for (final String teil : tag.substring(doppel + 1).split(":"))
            {
                final String farbe = farbwert(teil.trim());
                if (farbe != null)
                {
                    farben.add(farbe);
                }
            }
        }
        // Fewer than two valid colours, including a bare "gradient", fall back to white then
        // black, so mischung always has at least two stops.
        if (farben.size() < 2)
        {
            farben.clear();
            farben.add("#FFFFFF");
            farben.add("#000000");
        }
        return farben;
    }

    private static String mischung(final List<String> stopps, final double t)
    {
        // With n stops there are n - 1 segments; t is scaled onto them and the fraction blends the
        // two stops of its segment, so for three stops and t = 0.75, skaliert is 1.5, index 1 and
        // lokal 0.5 mix the second and third stop halfway.
        final int abschnitte = stopps.size() - 1;
        final double skaliert = t * abschnitte;
        int index = (int) Math.floor(skaliert);
        // At t = 1 the floor equals abschnitte, which has no following stop; clamping to the last
        // segment makes lokal 1, returning the last stop exactly.
        if (index >= abschnitte)
        {
            index = abschnitte - 1;
        }
        final double lokal = skaliert - index;
        // Stops have the form "#RRGGBB", so dropping '#' and parsing base 16 yields a 24-bit value
        // whose bytes the shifts below split out.
        final int von = Integer.parseInt(stopps.get(index).substring(1), 16);
        final int bis = Integer.parseInt(stopps.get(index + 1).substring(1), 16);
        // Blending "#FF0000" with "#0000FF" at 0.5: red is round(255 - 127.5) = 128, blue
        // round(127.5) = 128, result "#800080".
        final int r = misch((von >> 16) & 0xFF, (bis >> 16) & 0xFF, lokal);
        final int g = misch((von >> 8) & 0xFF, (bis >> 8) & 0xFF, lokal);
        final int b = misch(von & 0xFF, bis & 0xFF, lokal);
        return farbtext(r, g, b);
    }

    private static String regenbogen(final double t)
    {
        // Walks the hue circle at full saturation: t times 6 picks one of six segments, and within
        // it one channel ramps linearly while another stays at 255.
        final double h = t * 6D;
        // The modulo maps t = 1 (h = 6) back to segment 0, so the last character of a rainbow is
        // red like the first.
        final int bereich = ((int) Math.floor(h)) % 6;
        final double f = h - Math.floor(h);
        final int voll = 255;
        // For t = 0.25, h is 1.5, segment 1, f 0.5, auf 128 and ab 127, giving "#7FFF00".
        final int auf = (int) Math.round(f * 255D);
        final int ab = 255 - auf;
        switch (bereich)
        {
            case 0:
                return farbtext(voll, auf, 0);
            case 1:
                return farbtext(ab, voll, 0);
            case 2:
                return farbtext(0, voll, auf);
            case 3:
                return farbtext(0, ab, voll);
            case 4:
                return farbtext(auf, 0, voll);
            default:
                return farbtext(voll, 0, ab);
        }
    }

    private static int misch(final int a, final int b, final double t)
    {
        // Linear blend rounded to the nearest integer; inputs within 0..255 and t within 0..1 keep
        // the result in that range.
        return (int) Math.round(a + (b - a) * t);
    }

    private static String farbtext(final int r, final int g, final int b)
    {
        // Two uppercase hex digits per channel, the same form farbwert and legacy store.
        return String.format("#%02X%02X%02X", r, g, b);
    }

    private static void wende(final String tag, final Stil stil)
    {
        // A colour tag only replaces the colour and keeps bold and the other flags, unlike the
        // single-character &-colour codes.
        final String farbe = farbwert(tag);
        if (farbe != null)
        {
            stil.farbe = farbe;
            return;
        }
        // Tags with no case here leave the style unchanged; parse passes them lowercased.
        switch (tag)
        {
            case "b":
            case "bold":
                stil.fett = true;
                break;
            case "i":
            case "em":
            case "italic":
                stil.kursiv = true;
                break;
            case "u":
            case "underlined":
                stil.unterstrichen = true;
                break;
            case "st":
            case "strikethrough":
                stil.durchgestrichen = true;
                break;
            case "obf":
            case "obfuscated":
                stil.verschleiert = true;
                break;
            default:
                break;
        }
    }

    private static String farbwert(final String tag)
    {
        // Returns uppercase "#RRGGBB" or null; a "color:", "colour:" or "c:" prefix is removed
        // first, so "c:#a0b1c2" and "#a0b1c2" both give "#A0B1C2", and the prefix checks are
        // case-sensitive.
        String wert = tag;
        if (wert.startsWith("color:") || wert.startsWith("colour:"))
        {
            wert = wert.substring(wert.indexOf(':') + 1);
        }
        else if (wert.startsWith("c:"))
        {
            wert = wert.substring(2);
        }

        // Hex needs exactly '#' plus six hex digits; "#fff" falls through to the name lookup and
        // yields null.
        if (wert.startsWith("#") && wert.length() == 7)
        {
            for (int i = 1; i < 7; i++)
            {
                if (!istHex(wert.charAt(i)))
                {
                    return null;
                }
            }
            return wert.toUpperCase(Locale.ROOT);
        }
        return FARBNAMEN.get(wert.toLowerCase(Locale.ROOT));
    }

    private static boolean istBekannt(final String tag)
    {
        // Case-insensitive test shared by hasTags and parse; one leading '/' is stripped so a
        // closing tag counts as known whenever its opening form does.
        String klein = tag.toLowerCase(Locale.ROOT);
        if (klein.startsWith("/"))
        {
            klein = klein.substring(1);
        }
        // "</>" is empty after stripping and counts as unknown.
        if (klein.isEmpty())
        {
            return false;
        }
        if (klein.equals("reset") || klein.equals("r"))
        {
            return true;
        }
        // Any tag merely starting with these words counts, with or without arguments.
        if (klein.startsWith("gradient") || klein.startsWith("rainbow"))
        {
            return true;
        }
        if (farbwert(klein) != null)
        {
            return true;
        }

        switch (klein)
        {
            case "b":
            case "bold":
            case "i":
            case "em":
            case "italic":
            case "u":
            case "underlined":
            case "st":
            case "strikethrough":
            case "obf":
            case "obfuscated":
                return true;
            default:
                return false;
        }
    }

    private static boolean istHex(final char c)
    {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    private static void schreibe(final StringBuilder puffer, final Stil stil, final List<Run> ziel)
    {
        // Empty buffers produce no run, so consecutive style changes never add empty entries;
        // callers must flush before changing the style, because the run captures the style as it
        // is now.
        if (puffer.length() == 0)
        {
            return;
        }
        ziel.add(new Run(puffer.toString(), stil));
        puffer.setLength(0);
    }

    /** Erzeugt eine einzeilige JSON-Komponente. */
    public static String toJson(final List<Run> laeufe)
    {
        // An empty list gives a single empty text component instead of an empty extra array.
        if (laeufe.isEmpty())
        {
            return "{\"text\":\"\"}";
        }
        // The root holds no text and no style; every run becomes one child carrying only the
        // properties it actually has.
        final StringBuilder aus = new StringBuilder("{\"text\":\"\",\"extra\":[");
        for (int i = 0; i < laeufe.size(); i++)
        {
            final Run lauf = laeufe.get(i);
            if (i > 0)
            {
                aus.append(',');
            }
            aus.append("{\"text\":\"").append(maskiere(lauf.text)).append('"');
            if (lauf.farbe != null)
            {
                // Colours are written lowercase, so "#FF5555" becomes "#ff5555".
                aus.append(",\"color\":\"").append(lauf.farbe.toLowerCase(Locale.ROOT)).append('"');
            }
            // False flags are left out rather than written as false.
            flagge(aus, "bold", lauf.fett);
            flagge(aus, "italic", lauf.kursiv);
            flagge(aus, "underlined", lauf.unterstrichen);
            flagge(aus, "strikethrough", lauf.durchgestrichen);
            flagge(aus, "obfuscated", lauf.verschleiert);
            aus.append('}');
        }
        return aus.append("]}").toString();
    }

    /**
     * Wandelt die Abschnitte in klassische &-Codes um, Farben als
     * &x-Hexfolge.
     */
    public static String toLegacy(final List<Run> laeufe)
    {
        final StringBuilder aus = new StringBuilder();
        for (final Run lauf : laeufe)
        {
            // Each run opens with &r so no style carries over from the previous run; a plain run
            // is written as "&r" plus its text.
            aus.append("&r");
            if (lauf.farbe != null)
            {
                // "#FF5555" becomes "&x&F&F&5&5&5&5", the same 14-character form legacy reads.
                aus.append("&x");
                for (final char c : lauf.farbe.substring(1).toCharArray())
                {
                    aus.append('&').append(c);
                }
            }
            if (lauf.fett)
            {
                aus.append("&l");
            }
            if (lauf.kursiv)
            {
                aus.append("&o");
            }
            if (lauf.unterstrichen)
            {
                aus.append("&n");
            }
            if (lauf.durchgestrichen)
            {
                aus.append("&m");
            }
            if (lauf.verschleiert)
            {
                aus.append("&k");
            }
            // The text is appended without any escaping.
            aus.append(lauf.text);
        }
        return aus.toString();
    }

    private static void flagge(final StringBuilder aus, final String name, final boolean an)
    {
        if (an)
        {
            // Writes the key only when the flag is set, matching the rule in toJson.
            aus.append(",\"").append(name).append("\":true");
        }
    }

    private static String maskiere(final String text)
    {
        final StringBuilder aus = new StringBuilder();
        for (int i = 0; i < text.length(); i++)
        {
            final char c = text.charAt(i);
            switch (c)
            {
                case '"':
                    aus.append("\\\"");
                    break;
                case '\\':
                    aus.append("\\\\");
                    break;
                case '\n':
                    aus.append("\\n");
                    break;
                case '\r':
                    aus.append("\\r");
                    break;
                case '\t':
                    aus.append("\\t");
                    break;
                default:
                    if (c < 0x20)
                    {
                        aus.append(String.format("\\u%04x", (int) c));
                    }
                    else
                    {
                        aus.append(c);
                    }
            }
        }
        return aus.toString();
    }
}
