package dev.pellezo.automod.core;

import dev.pellezo.automod.core.config.AutomodConfig;
import dev.pellezo.automod.core.json.JsonParser;
import dev.pellezo.automod.core.match.BoundedRegex;
import dev.pellezo.automod.core.match.LocalRules;
import dev.pellezo.automod.core.model.ChatSubmission;
import dev.pellezo.automod.core.model.DecidedBy;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Local analysis and live rule reload, through AutomodCore as an adapter calls it. */
class LocalAnalysisTest {
    private static final String RULES = "{\"policy_id\": \"p\", \"policy_version\": 1,"
            + " \"deny_terms\": [{\"term\": \"crap\", \"category\": \"profanity\", \"severity\": 0.6, \"hard\": false},"
            + "   {\"term\": \"scam\", \"category\": \"scam_phishing\", \"severity\": 0.9, \"hard\": false},"
            + "   {\"term\": \"noob\", \"category\": \"insult\", \"severity\": 0.6, \"hard\": false},"
            + "   {\"term\": \"ass\", \"category\": \"insult\", \"severity\": 0.6, \"hard\": false, \"whole_word\": true}],"
            + " \"deny_regex\": [{\"pattern\": \"\\\\d{3}[\\\\s-]\\\\d{4}\", \"category\": \"doxxing\", \"severity\": 0.95}],"
            + " \"allow_terms\": [\"scrap\"]}";

    static AutomodCore core(String api) {
        return AutomodCore.create(AutomodConfig.parse("{" + api + "\"local_rules\": " + RULES + "}"));
    }

    static LocalAnalysis analyze(AutomodCore core, String text) {
        return core.analyze(ChatSubmission.builder().playerId("p1").text(text).build());
    }

    @Test
    void foldedSpellingsOfADenyTermAreCensored() {
        AutomodCore core = core("");
        for (String text : new String[] {"what a CR@P day", "what a c\u200Br\u00a7aap day", "what a \u0441r\u0430\u0440 day", "what a NOOOOOB day"}) {
            ChatOutcome outcome = analyze(core, text).outcome();
            assertEquals(ChatOutcome.Kind.REWRITE, outcome.kind(), text);
            assertTrue(outcome.text().matches("what a \\*+ day"), outcome.text());
        }
        core.close();
    }

    @Test
    void severitiesWholeWordsAllowTermsAndEarlyPasses() {
        AutomodCore core = core("\"api\": {\"api_key\": \"k\", \"base_url\": \"http://127.0.0.1:1\"},");
        // At the block severity: deleted; a regex rule too.
        assertEquals(ChatOutcome.Kind.BLOCK, analyze(core, "a scam link").outcome().kind());
        assertEquals(ChatOutcome.Kind.BLOCK, analyze(core, "call 123-4567").outcome().kind());
        // An allow term passes the message although it holds a deny term.
        assertTrue(analyze(core, "I sell scrap").outcome().isPass());
        // A whole-word term inside a longer word is no hit, so the API decides.
        assertTrue(analyze(core, "a passing class").needsRemote());
        assertEquals(ChatOutcome.Kind.REWRITE, analyze(core, "you ass").outcome().kind());
        // Empty text and staff pass without a check.
        assertTrue(analyze(core, "   ").outcome().isPass());
        assertTrue(core.analyze(ChatSubmission.builder().text("a scam").staff(true).build()).outcome().isPass());
        // A repeat is answered from the cache, exactly or after folding.
        assertEquals(DecidedBy.CACHE, analyze(core, "a scam link").outcome().verdict().decidedBy());
        assertEquals(DecidedBy.CACHE, analyze(core, "A SCAM LINK").outcome().verdict().decidedBy());
        core.close();
    }

    @Test
    void reloadSwapsTheRulesAndTheCacheNamespace() {
        AutomodCore core = core("");
        assertEquals(ChatOutcome.Kind.REWRITE, analyze(core, "crap").outcome().kind());
        core.applyLocalRules(LocalRules.fromJson(JsonParser.parse("{\"policy_id\": \"p\", \"policy_version\": 2,"
                + " \"deny_terms\": [{\"term\": \"heck\", \"category\": \"profanity\", \"severity\": 0.6, \"hard\": false}]}"),
                core.normalizer()));
        assertEquals("p|2|2", core.cache().namespace());
        assertTrue(analyze(core, "crap").outcome().isPass());
        assertEquals("****", analyze(core, "HECK").outcome().text());
        core.applyLocalRules(null);
        assertTrue(analyze(core, "heck").outcome().isPass());
        core.close();
    }

    @Test
    void bracketedSpaceClassMatchesWhatBareSpaceDoes() {
        assertTrue(BoundedRegex.compile("a\\sb").matches("a\u000Bb"));
        assertTrue(BoundedRegex.compile("a[\\s]b").matches("a\u000Bb"));
        assertFalse(BoundedRegex.compile("a[^\\s]b").matches("a\u000Bb"));
    }
}
