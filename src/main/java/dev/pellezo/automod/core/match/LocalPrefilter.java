package dev.pellezo.automod.core.match;

import dev.pellezo.automod.core.model.Hit;
import dev.pellezo.automod.core.model.Span;
import dev.pellezo.automod.core.text.Normalized;

import java.util.ArrayList;
import java.util.List;

// Runs the local rules in one pass over a Normalized text.
//
// Allow terms are checked first on Normalized.tight() and short-circuit the scan. Deny terms then
// match against Normalized.tight() with no boundary requirement, except that a rule marked
// whole-word only fires where LocalRules.isWholeWordAt accepts its raw span.
//
// denyRegex rules run last, on the fold form, through BoundedRegex, so each runtime rule costs
// one linear pass over the text.
public final class LocalPrefilter {
    private final LocalRules rules;
    private final AhoCorasick denyAutomaton;
    private final List<LocalRules.TermRule> denyByPatternId;
    private final AhoCorasick allowAutomaton;

    public LocalPrefilter(LocalRules rules) {
        // A null rule set behaves as an empty one, so scan reports no hits.
        this.rules = rules == null ? LocalRules.empty() : rules;
        AhoCorasick.Builder deny = new AhoCorasick.Builder();
        List<LocalRules.TermRule> order = new ArrayList<>();
        for (LocalRules.TermRule rule : this.rules.denyTerms()) {
            int id = deny.add(rule.term());
            // Pattern ids index denyByPatternId directly. The list is padded with nulls for unused
            // ids, and a later rule given the same id replaces the earlier one.
            if (id < 0) {
                continue; // term was not added to the automaton
            }
            while (order.size() <= id) {
                order.add(null);
            }
            order.set(id, rule);
        }
        this.denyAutomaton = deny.build();
        this.denyByPatternId = order;

        AhoCorasick.Builder allow = new AhoCorasick.Builder();
        for (String term : this.rules.allowTerms()) {
            allow.add(term);
        }
        this.allowAutomaton = allow.build();
    }

    public LocalRules rules() {
        return rules;
    }

    public PrefilterResult scan(Normalized text) {
        if (text == null) {
            return PrefilterResult.clean();
        }
        // Allow is checked first and short-circuits every deny rule.
        if (!allowAutomaton.search(text.tight()).isEmpty()) {
            return PrefilterResult.allowed("allow_terms");
        }
        List<Hit> hits = new ArrayList<>(2);
        // Each automaton occurrence is its own hit, so a term repeated in the text is reported
        // more than once.
        for (AhoCorasick.Match match : denyAutomaton.search(text.tight())) {
            LocalRules.TermRule rule = denyByPatternId.get(match.patternId());
            if (rule == null) {
                continue;
            }
            // Tight offsets are mapped back to raw ones before the whole-word test and for the
            // reported span.
            Span raw = text.rawSpanOfTight(match.start(), match.end());
            if (rule.wholeWord() && !LocalRules.isWholeWordAt(text, raw.start(), raw.end())) {
                continue;
            }
            hits.add(new Hit(rule.id(), rule.category(), rule.term(), raw, rule.severity(), rule.hard()));
        }
        for (LocalRules.RegexRule rule : rules.denyRegex()) {
            // find returns only the leftmost-longest occurrence, so each regex rule adds at most
            // one hit.
            Span found = rule.regex().find(text.fold());
            if (found == null) {
                continue;
            }
            Span raw = text.rawSpanOfFold(found.start(), found.end());
            hits.add(new Hit(rule.id(), rule.category(), null, raw, rule.severity(), rule.hard()));
        }
        return PrefilterResult.of(hits);
    }

    public int size() {
        // Counts deny rules, including terms the automaton did not accept; allow terms are not
        // counted.
        return rules.denyTerms().size() + rules.denyRegex().size();
    }
}
