/*
 * Pure time arithmetic for a countdown, with no Minecraft types. parse reads a target date-time,
 * and secondsLeft measures it against the system clock in the default zone. parseDuration reads
 * compact durations like 2h30m into seconds. format splits a second count into weeks, days, hours,
 * minutes and seconds for placeholder patterns. Unreadable input is signalled by Long.MIN_VALUE or
 * null instead of an exception, so callers must check for these values.
 */
package me.SybeDex.motd.core;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Locale;

/**
 * Reine Zeitrechnung fuer den Countdown, ganz ohne Minecraft-Bezug.
 */
public final class Countdown {

    /**
     * Unit lengths in seconds, shared by parseDuration and format.
     */
    private static final long WEEK = 604_800L;
    private static final long DAY = 86_400L;
    private static final long HOUR = 3_600L;
    private static final long MINUTE = 60L;

    private Countdown() {
    }

    /**
     * Rest bis zum Ziel in Sekunden, {@link Long#MIN_VALUE} wenn das Ziel unlesbar ist.
     * Abgelaufen wird auf 0 gekappt.
     */
    public static long secondsLeft(String target) {
        LocalDateTime when = parse(target);
        if (when == null) return Long.MIN_VALUE;
        long s = Duration.between(LocalDateTime.now(ZoneId.systemDefault()), when).getSeconds();
        // A target in the past gives a negative difference, which is clamped to 0, so a finished
        // countdown shows zeros instead of negative numbers.
        return s < 0 ? 0 : s;
    }

    /**
     * Liest eine Laufzeit wie {@code 2h30m} oder {@code 5d} als Anzahl Sekunden. Die Bausteine
     * {@code w d h m s} duerfen kombiniert werden, eine Zahl ohne Einheit am Ende zaehlt als Sekunden.
     * Gross- und Kleinschreibung und Leerzeichen sind egal. Unbekannte Zeichen und leere Eingaben
     * liefern {@link Long#MIN_VALUE}; zu grosse Werte werden gekappt.
     */
    public static long parseDuration(String text) {
        if (text == null) return Long.MIN_VALUE;
        // Spaces are removed after lowercasing, so "2 H 30 m" reads the same as "2h30m".
        String s = text.trim().toLowerCase(Locale.ROOT).replace(" ", "");
        if (s.isEmpty()) return Long.MIN_VALUE;
        long total = 0;
        long num = 0;
        boolean inNum = false;
        boolean sawUnit = false;
        // Upper bound for every running number and for the total; reaching it saturates instead of
        // failing.
        long max = 3_153_600_000L;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                num = num * 10 + (c - '0');
                // Because num is capped here, num * WEEK stays far below the long range, so the
                // product below cannot overflow.
                if (num > max) num = max;
                inNum = true;
            } else {
                // A unit letter without digits before it, as in "h5" or "2hh", makes the whole
                // input invalid.
                if (!inNum) return Long.MIN_VALUE;
                long factor;
                switch (c) {
                    case 'w': factor = WEEK; break;
                    case 'd': factor = DAY; break;
                    case 'h': factor = HOUR; break;
                    case 'm': factor = MINUTE; break;
                    case 's': factor = 1L; break;
                    default: return Long.MIN_VALUE;
                }
                // Trace for "2h30m": 2 * 3600 = 7200, then 30 * 60 = 1800 is added, giving 9000.
                total += num * factor;
                if (total > max || total < 0) total = max;
                num = 0;
                inNum = false;
                sawUnit = true;
            }
        }
        // A trailing number without a unit counts as seconds, so "1m30" gives 90 and "45" gives
        // 45.
        if (inNum) {
            total += num;
            if (total > max || total < 0) total = max;
        } else if (!sawUnit) {
            return Long.MIN_VALUE;
        }
        return total;
    }

    /**
     * Liest ein Ziel wie {@code JJJJ-MM-TT} oder {@code JJJJ-MM-TT HH:MM:SS}. Ohne Uhrzeit gilt
     * {@code 00:00:00}. {@code T} als Datum-Uhrzeit-Trenner wird ebenso verstanden. Wirft nie, wird
     * Unlesbares einfach {@code null}.
     */
    public static LocalDateTime parse(String target) {
        if (target == null) return null;
        // Every 'T' becomes a space, so the ISO form with a T between date and time splits the
        // same way as the spaced form.
        String s = target.trim().replace('T', ' ');
        if (s.isEmpty()) return null;
        String[] parts = s.split("\\s+");
        String[] date = parts[0].split("-");
        if (date.length != 3) return null;
        try {
            int year = Integer.parseInt(date[0]);
            int month = Integer.parseInt(date[1]);
            int day = Integer.parseInt(date[2]);
            int hour = 0;
            int minute = 0;
            int second = 0;
            if (parts.length > 1) {
                String[] time = parts[1].split(":");
                // Missing time fields default to 0, so "HH:MM" means second 0; fields after the
                // third are ignored.
                hour = time.length > 0 ? Integer.parseInt(time[0]) : 0;
                minute = time.length > 1 ? Integer.parseInt(time[1]) : 0;
                second = time.length > 2 ? Integer.parseInt(time[2]) : 0;
            }
            // Out-of-range values such as month 13 or hour 25 make LocalDate.of or atTime throw,
            // and the catch turns that into null.
            return LocalDate.of(year, month, day).atTime(hour, minute, second);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Setzt Wochen, Tage, Stunden, Minuten und Sekunden in ein Muster ein. {@code %tage%} schreibt
     * den Wert ohne, {@code %tage2%} zweistellig mit fuehrender Null. Eine Einheit wird nur
     * abgezogen, wenn sie im Muster vorkommt; sonst steckt ihr Anteil in der naechstkleineren.
     */
    public static String format(long totalSeconds, String pattern) {
        long rest = totalSeconds;
        long w = 0;
        long d = 0;
        long h = 0;
        long m = 0;
        long s = 0;
        // Trace for 90061 seconds with "%tage% %stunden2%:%minuten2%": 1 day leaves 3661, 1 hour
        // leaves 61, 1 minute leaves 1, seconds are not used, and the result is "1 01:01".
        if (uses(pattern, "wochen")) {
            w = rest / WEEK;
            rest -= w * WEEK;
        }
        if (uses(pattern, "tage")) {
            d = rest / DAY;
            rest -= d * DAY;
        }
        if (uses(pattern, "stunden")) {
            h = rest / HOUR;
            rest -= h * HOUR;
        }
        if (uses(pattern, "minuten")) {
            m = rest / MINUTE;
            rest -= m * MINUTE;
        }
        if (uses(pattern, "sekunden")) s = rest;

        return pattern
                .replace("%wochen2%", pad(w)).replace("%tage2%", pad(d))
                .replace("%stunden2%", pad(h)).replace("%minuten2%", pad(m))
                .replace("%sekunden2%", pad(s))
                .replace("%wochen%", String.valueOf(w)).replace("%tage%", String.valueOf(d))
                .replace("%stunden%", String.valueOf(h)).replace("%minuten%", String.valueOf(m))
                .replace("%sekunden%", String.valueOf(s));
    }

    private static boolean uses(String pattern, String unit) {
        return pattern.contains("%" + unit + "%") || pattern.contains("%" + unit + "2%");
    }

    /**
     * Only values below 10 get a leading zero; larger values such as 123 are printed in full.
     */
    private static String pad(long v) { return v < 10 ? "0" + v : String.valueOf(v); }
}
