package dev.pellezo.automod.core.match;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Char-level Aho-Corasick multi-pattern matcher.
 *
 * Built by:
 * 1. {@link Builder#add(String)} for each pattern.
 * 2. {@link Builder#build()} compiles the trie + failure links into the automaton.
 *
 * Search returns every match as {patternId, start, end} in char offsets. Overlapping matches are
 * not deduplicated.
 */
public final class AhoCorasick {

    public static final class Match {
        private final int patternId; // index of the pattern in the order it was added
        private final int start; // char offset (inclusive)
        private final int end; // char offset (exclusive)

        Match(int patternId, int start, int end) {
            this.patternId = patternId;
            this.start = start;
            this.end = end;
        }

        public int patternId() { return patternId; }

        public int start() { return start; }

        public int end() { return end; }

        @Override
        public String toString() {
            return patternId + "@[" + start + "," + end + ")";
        }
    }

    /** Builder. No patterns can be added after build(). */
    public static final class Builder {
        private final List<Node> nodes = new ArrayList<>();
        private final List<Integer> lengths = new ArrayList<>(); // char length of added pattern
        private boolean built;

        public Builder() {
            nodes.add(new Node()); // root
        }

        /** Adds a pattern; returns its assigned id (0..N-1, in add order), or -1 for null/empty. */
        public int add(String pattern) {
            if (built) {
                throw new IllegalStateException("automaton already built");
            }
            if (pattern == null || pattern.isEmpty()) {
                return -1;
            }
            int current = 0;
            // Patterns that share a prefix share trie nodes. A duplicate pattern ends on the same
            // node and gets its own id, so both ids are reported.
            for (int i = 0; i < pattern.length(); i++) {
                char c = pattern.charAt(i);
                Integer next = nodes.get(current).next.get(c);
                if (next == null) {
                    nodes.add(new Node());
                    next = nodes.size() - 1;
                    nodes.get(current).next.put(c, next);
                }
                current = next;
            }
            // The id is the index into lengths, which search uses to compute match starts.
            int id = lengths.size();
            lengths.add(pattern.length());
            nodes.get(current).outputs.add(id);
            return id;
        }

        public AhoCorasick build() {
            built = true;
            // BFS to compute failure links and merge outputs.
            Deque<Integer> queue = new ArrayDeque<>();
            Node root = nodes.get(0);
            root.fail = 0;
            // Depth-one nodes fail to the root. Queuing them first makes the walk breadth-first,
            // so every node's failure link is set before its children need it.
            for (int child : root.next.values()) {
                nodes.get(child).fail = 0;
                queue.add(child);
            }
            while (!queue.isEmpty()) {
                int u = queue.poll();
                Node nu = nodes.get(u);
                for (Map.Entry<Character, Integer> e : nu.next.entrySet()) {
                    char c = e.getKey();
                    int v = e.getValue();
                    int f = nu.fail;
                    // Follow failure links until a state has an edge on c or the root is reached.
                    while (f != 0 && !nodes.get(f).next.containsKey(c)) {
                        f = nodes.get(f).fail;
                    }
                    Integer fc = nodes.get(f).next.get(c);
                    // With no matching edge, the link goes to the root. The fc == v check keeps a
                    // node from linking to itself.
                    int target = fc == null || fc == v ? 0 : fc;
                    nodes.get(v).fail = target;
                    // The target is shallower and already complete, so its outputs already include
                    // those of its own failure chain. With "he" and "she", the "she" node also
                    // reports "he".
                    nodes.get(v).outputs.addAll(nodes.get(target).outputs);
                    queue.add(v);
                }
            }

            int[] lens = new int[lengths.size()];
            for (int i = 0; i < lens.length; i++) {
                lens[i] = lengths.get(i);
            }
            return new AhoCorasick(nodes, lens);
        }
    }

    private static final class Node {
        final Map<Character, Integer> next = new HashMap<>(4);
        final List<Integer> outputs = new ArrayList<>(0);
        int fail;
    }

    private final List<Node> nodes;
    private final int[] patternLengths;

    private AhoCorasick(List<Node> nodes, int[] patternLengths) {
        this.nodes = nodes;
        this.patternLengths = patternLengths;
    }

    public int patternCount() {
        return patternLengths.length;
    }

    public int stateCount() {
        return nodes.size();
    }

    /**
     * Scans {@code haystack}. Returns one Match per (pattern,end-position) pair; empty for a
     * null/empty haystack or an automaton without patterns.
     */
    public List<Match> search(String haystack) {
        List<Match> out = new ArrayList<>();
        if (haystack == null || haystack.isEmpty() || patternLengths.length == 0) {
            return out;
        }
        int state = 0;
        for (int i = 0; i < haystack.length(); i++) {
            char c = haystack.charAt(i);
            // This is the same fallback as in build. A char with no edge from the root leaves the
            // state at the root.
            while (state != 0 && !nodes.get(state).next.containsKey(c)) {
                state = nodes.get(state).fail;
            }
            Integer next = nodes.get(state).next.get(c);
            state = next == null ? 0 : next;
            List<Integer> outputs = nodes.get(state).outputs;
            for (int k = 0; k < outputs.size(); k++) {
                int patternId = outputs.get(k);
                int end = i + 1;
                // For a length-3 pattern ending at i = 5, end is 6 and the match spans [3,6).
                // Offsets are UTF-16 char units, so a surrogate pair counts as two.
                out.add(new Match(patternId, end - patternLengths[patternId], end));
            }
        }
        return out;
    }
}
