package com.zalsano.nextel.core;

import java.util.Arrays;
import java.util.Collection;

/**
 * Process-wide settings: the language that the localized texts are shown in, the languages the
 * content is delivered in, and whether the start should rebuild the database from the server.
 */
public class Global {

    /**
     * Language of the shown texts. BaseActivity sets it from the device language, or the configured
     * default language when the device language is not available.
     */
    public static String currentLanguage = "en";

    public static Collection<String> availableLanguages = Arrays.asList("en", "nl", "fr");

    /**
     * When true, the start deletes the bundled database and downloads everything from the server.
     */
    public static boolean isDBInitialization = false;
}
