/*
 * Opens the language menu from OPTIONS and switches to German, then to each of the six languages
 * in turn. After each switch it checks that the options menu relabels at once, that a 56-entry
 * string table is loaded, and that the options record stores the language code.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** OPTIONS > LANGUAGE switches the strings at once and saves the choice. */
public class LanguageTest extends Harness {

    static final String[] LANGUAGES = { "ENGLISH", "DEUTSCH", "FRAN\u00c7AIS", "ITALIANO", "ESPA\u00d1OL",
            "PORTUGU\u00caS" };
    static final String[] CODES = { "en", "de", "fr", "it", "es", "pt" };

    @Test
    public void choosingALanguageSwitchesTheStringsAndSavesIt() throws Exception {
        startInEnglish();
        choose("OPTIONS");
        awaitMenu(6);
        choose("LANGUAGE");
        awaitMenu(8);
        // The language menu opens with the loaded language, ENGLISH at index 0, selected.
        assertEquals(0, integer("menuSelected"));

        choose("DEUTSCH");
        awaitMenu(6);
        assertArrayEquals(new String[] { "SPRACHE", "MUSIK AN" }, labels());
        assertArrayEquals(options("de", "AAA", 1), record("PM4-Options", 1));

        Set<String> newGame = new HashSet<>();
        for (int i = 0; i < LANGUAGES.length; i++) {
            // The first options label is LANGUAGE in whichever language is current.
            choose(labels()[0]);
            awaitMenu(8);
            // The selected label must be the current language, found by mapping loadedLanguage
            // through CODES to LANGUAGES.
            assertEquals(LANGUAGES[Arrays.asList(CODES).indexOf(get("loadedLanguage"))],
                    labels()[integer("menuSelected")]);
            choose(LANGUAGES[i]);
            awaitMenu(6);
            assertEquals(CODES[i], get("loadedLanguage"));
            assertEquals(56, canvas.strings.length);
            assertEquals(text(19), labels()[0]);
            // Entry 13 must differ in every language, so six distinct values show that a different
            // table was loaded each time.
            newGame.add(text(13));
            assertArrayEquals(options(CODES[i], "AAA", 1), record("PM4-Options", 1));
        }
        assertEquals(6, newGame.size());
    }
}
