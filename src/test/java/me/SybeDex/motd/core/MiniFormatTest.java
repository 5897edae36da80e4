package me.SybeDex.motd.core;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MiniFormatTest {

    private static String json(String text) {
        return MiniFormat.toJson(MiniFormat.split(text));
    }

    private static String legacy(String text) {
        return MiniFormat.toLegacy(MiniFormat.split(text));
    }

    @Test
    void nestedTagsCloseToTheOuterStyleAndResetClearsAll() {
        assertEquals("{\"text\":\"\",\"extra\":[{\"text\":\"a\",\"color\":\"#ff5555\"},"
            + "{\"text\":\"b\",\"color\":\"#ff5555\",\"bold\":true},{\"text\":\"c\",\"color\":\"#ff5555\"},{\"text\":\"d\"}]}",
            json("<red>a<bold>b</bold>c</red>d"));
        assertEquals("{\"text\":\"\",\"extra\":[{\"text\":\"a\",\"color\":\"#5555ff\",\"italic\":true},{\"text\":\"b\"},{\"text\":\"c\"}]}",
            json("<blue><i>a<reset>b</blue>c"));
    }

    @Test
    void gradientAndRainbowColourEachCharacter() {
        assertEquals("&r&x&F&F&0&0&0&0a&r&x&8&0&0&0&8&0&lb&r&x&0&0&0&0&F&Fc",
            legacy("<gradient:#FF0000:#0000FF>a<b>b</b>c</gradient>"));
        assertEquals("&r&x&F&F&0&0&0&0a&r&x&7&F&F&F&0&0b&r&x&0&0&F&F&F&Fc&r&x&8&0&0&0&F&Fd&r&x&F&F&0&0&0&0e",
            legacy("<rainbow>abcde</rainbow>"));
    }

    @Test
    void ampersandCodesAndHex() {
        // a colour code clears the formatting before it, &x keeps it
        assertEquals("&r&x&F&F&5&5&5&5A&r&x&F&F&5&5&5&5&lB&r&x&1&2&3&4&A&B&lC&rD",
            legacy("&l&cA&c&lB&x&1&2&3&4&a&bC&rD"));
    }

    @Test
    void jsonEscaping() {
        assertEquals("{\"text\":\"\",\"extra\":[{\"text\":\"a\\\"b\\\\c\\nd\\u0001\"}]}", json("a\"b\\c\nd\u0001"));
    }
}
