/*
 * Compiles a pattern string into flat instruction arrays, then searches text by running every NFA
 * thread in lockstep. Parser turns the pattern into a Node tree. Program lowers that tree back to
 * front into parallel op/next1/next2/cls arrays that end at a single accept state, and the
 * constructor copies them to exact size. find walks the input one position at a time and uses
 * addState to expand epsilon moves and zero-width assertions into a thread list in which each
 * thread carries the input index it started at. CharClass holds inclusive char ranges and is
 * shared by the parser, the program and the matcher.
 */
package dev.pellezo.automod.core.match;

import dev.pellezo.automod.core.model.Span;

import java.util.ArrayList;
import java.util.List;

// Bounded regex: a small Thompson-NFA engine with hard limits on pattern length, state count,
// repetition counts and group nesting.
//
// Java's own java.util.regex is backtracking and can take exponential time on patterns like
// (a+)+$ against "aaaaaaaaaaaaaaab". The NFA here is compiled once and then matched in
// O(pattern states * input length), with no input ever rescanned, so matching cannot blow up
// no matter what the pattern is.
//
// Supported syntax: literals, [class] with ranges/negation, \d \w \s and their negations, .,
// (groups) and (?:groups), alternation |, quantifiers * + ?, bounded {n}, {n,}, {n,m}, the
// anchors ^ and $, \b and \B. Lookaround and named groups are rejected at compile time.
public final class BoundedRegex {
    /**
     * Checked in compile before any parsing, so parser recursion and program growth always start
     * from at most this many characters.
     */
    public static final int MAX_PATTERN_CHARS = 512;
    /**
     * Program.add throws instead of creating instruction number MAX_STATES + 1, which also caps
     * the five per-call arrays that find sizes by stateCount.
     */
    public static final int MAX_STATES = 2048;
    /**
     * Caps n and m in brace quantifiers only; '*' and '+' compile to a single loop rather than to
     * copies, so they need no cap.
     */
    public static final int MAX_REPEAT = 64;

    // ---- opcodes for the compiled program -------------------------------------

    private static final int OP_CHAR = 0;   // match a CharClass, continue at next1
    /**
     * addState expands next1 before next2, so next1's targets are listed first in the thread list.
     */
    private static final int OP_SPLIT = 1;  // epsilon: continue at next1 and next2
    private static final int OP_MATCH = 2;  // accept
    private static final int OP_BOL = 3;    // ^ - assert at start of input, zero width
    private static final int OP_EOL = 4;    // $ - assert at end of input, zero width
    /**
     * Both boundary ops test the gap before input position pos through atWordBoundary, consuming
     * nothing.
     */
    private static final int OP_WORD_BOUNDARY = 5;      // \b
    private static final int OP_NOT_WORD_BOUNDARY = 6;  // \B

    /**
     * Kept only so pattern() can report it; matching reads the compiled arrays.
     */
    private final String pattern;
    // Instruction i is: op[i]; char ops also carry cls[i] and continue at next1[i];
    // split ops carry next1[i] and next2[i]. cls is null for every non-char op.
    private final int[] op;
    private final int[] next1;
    private final int[] next2;
    private final CharClass[] cls;
    /**
     * Entry instruction; compiling back to front makes it the last node built, and for a pattern
     * such as "()" it is the match state itself, so find returns the span 0..0.
     */
    private final int start;
    /**
     * Equal to the length of each instruction array; find indexes its scratch arrays by state
     * number, so the two must agree.
     */
    private final int stateCount;

    private BoundedRegex(String pattern, Program program, int start) {
        this.pattern = pattern;
        this.stateCount = program.size;
        // Program's arrays grow by doubling and are usually larger than size; trimming makes every
        // array exactly stateCount long.
        this.op = trim(program.op, program.size);
        this.next1 = trim(program.next1, program.size);
        this.next2 = trim(program.next2, program.size);
        this.cls = new CharClass[program.size];
        System.arraycopy(program.cls, 0, this.cls, 0, program.size);
        this.start = start;
    }

    /**
     * Copies the first size entries into a new array of exactly that length.
     */
    private static int[] trim(int[] src, int size) {
        int[] out = new int[size];
        System.arraycopy(src, 0, out, 0, size);
        return out;
    }

    // Compiles a pattern. Throws RegexSyntaxException for anything outside the supported, bounded syntax.
    public static BoundedRegex compile(String pattern) {
        // Null and "" are rejected alike; String.valueOf turns null into the text "null" for the
        // exception message.
        if (pattern == null || pattern.isEmpty()) {
            throw new RegexSyntaxException(String.valueOf(pattern), "empty pattern");
        }
        if (pattern.length() > MAX_PATTERN_CHARS) {
            throw new RegexSyntaxException(pattern,
                "longer than " + MAX_PATTERN_CHARS + " characters");
        }
        // Parsing finishes, and may throw, before any instruction is emitted, so a syntax error
        // never leaves a partly built program.
        Node root = new Parser(pattern).parse();
        Program program = new Program(pattern);
        // The accept instruction is always state 0 and is emitted first because every compiled
        // chain needs a continuation to end at.
        int matchState = program.add(OP_MATCH, null, -1, -1);
        // Compiling the root against the match state returns the instruction where a thread must
        // begin.
        int startState = program.compile(root, matchState);
        return new BoundedRegex(pattern, program, startState);
    }

    public String pattern() {
        return pattern;
    }

    public int stateCount() {
        return stateCount;
    }

    /**
     * True when the pattern occurs anywhere in the input, not only when it spans the whole input;
     * null input gives false.
     */
    public boolean matches(String input) {
        return find(input) != null;
    }

    // Leftmost-longest match: the earliest start that can match, and the greatest end paired with
    // it. Null when the pattern does not occur. Runs in O(stateCount * input length).
    public Span find(String input) {
        if (input == null) {
            return null;
        }
        int length = input.length();
        int[] currentStart = new int[stateCount];
        int[] nextStart = new int[stateCount];
        int[] nextStamp = new int[stateCount];
        int[] current = new int[stateCount];
        int[] following = new int[stateCount];
        int currentSize = 0;
        // Generation counter: a state belongs to this position's list only when nextStamp equals
        // stamp, which saves clearing the arrays at every position; it starts at 0 and is
        // incremented before first use, so zeroed entries never match.
        int stamp = 0;

        int bestStart = -1;
        int bestEnd = -1;

        // Runs one step past the last character so threads can consume the final char and so $ and
        // \b can be tested at the end; an empty input still gets one step at pos 0.
        for (int pos = 0; pos <= length; pos++) {
            stamp++;
            int nextSize = 0;
            // A fresh match attempt may begin at every position until something has matched.
            if (bestStart < 0) {
                // The new thread is added before older threads advance; its start pos is larger
                // than any older start, and addState lowers a shared state's start if an older
                // thread reaches it later.
                nextSize = addState(input, pos, start, pos, following, nextStart, nextStamp, stamp, nextSize);
            }
            for (int i = 0; i < currentSize; i++) {
                int state = current[i];
                // Only char states consume input; at pos 0 there is no previous character, and the
                // thread list is empty there anyway.
                if (op[state] != OP_CHAR || pos == 0) {
                    continue;
                }
                // Threads listed at pos-1 wait for the char at pos-1, so reaching the accept state
                // here means a match ending at pos.
                char c = input.charAt(pos - 1);
                if (cls[state].matches(c)) {
                    nextSize = addState(input, pos, next1[state], currentStart[state],
                        following, nextStart, nextStamp, stamp, nextSize);
                }
            }
            for (int i = 0; i < nextSize; i++) {
                int state = following[i];
                if (op[state] == OP_MATCH) {
                    int candidateStart = nextStart[state];
                    // A later match may start earlier: for "abc|b" on "abc", the b branch gives
                    // 1..2 at pos 2, then the abc thread reaches accept at pos 3 with start 0 and
                    // replaces it with 0..3.
                    if (bestStart < 0 || candidateStart < bestStart
                        || (candidateStart == bestStart && pos > bestEnd)) {
                        bestStart = candidateStart;
                        bestEnd = pos;
                    }
                }
            }
            // Carry this position's threads (and their starts) forward for the next character.
            System.arraycopy(following, 0, current, 0, nextSize);
            // The whole array is copied, but only entries for states listed in current are read at
            // the next step.
            System.arraycopy(nextStart, 0, currentStart, 0, stateCount);
            currentSize = nextSize;
            // Once a match exists no new threads start, so an empty thread list means nothing can
            // change the result.
            if (currentSize == 0 && bestStart >= 0) {
                break;
            }
        }
        return bestStart < 0 ? null : new Span(bestStart, bestEnd);
    }

    // Epsilon closure. Walks split and zero-width transitions until it reaches character states or
    // the match state, recording each at most once per position (keeping the leftmost start that
    // reached it, which is what makes the subsequent end choice leftmost).
    private int addState(String input, int pos, int state, int startIndex,
                         int[] states, int[] starts, int[] stamps, int stamp, int size) {
        // Negative next values stand for no link; returning size unchanged adds nothing.
        if (state < 0) {
            return size;
        }
        // A state reached twice at one position keeps the smaller start and is expanded again so
        // successors inherit it; for "a+" on "baa" at pos 3, the thread from start 2 reaches the
        // loop first, then the thread from start 1 lowers it, and the result is 1..3. The stamp
        // check also ends recursion on epsilon cycles such as "()*".
        if (stamps[state] == stamp) {
            if (starts[state] <= startIndex) {
                return size;
            }
            starts[state] = startIndex;
        } else {
            stamps[state] = stamp;
            starts[state] = startIndex;
            states[size] = state;
            size++;
        }
        switch (op[state]) {
            case OP_SPLIT:
                size = addState(input, pos, next1[state], startIndex, states, starts, stamps, stamp, size);
                size = addState(input, pos, next2[state], startIndex, states, starts, stamps, stamp, size);
                return size;
            case OP_BOL:
                // Assertions are resolved during the closure: when the test fails, the path ends
                // here and adds nothing after it.
                return pos == 0 ? addState(input, pos, next1[state], startIndex, states, starts, stamps, stamp, size) : size;
            case OP_EOL:
                return pos == input.length()
                    ? addState(input, pos, next1[state], startIndex, states, starts, stamps, stamp, size) : size;
            case OP_WORD_BOUNDARY:
                return atWordBoundary(input, pos)
                    ? addState(input, pos, next1[state], startIndex, states, starts, stamps, stamp, size) : size;
            case OP_NOT_WORD_BOUNDARY:
                return atWordBoundary(input, pos) ? size
                    : addState(input, pos, next1[state], startIndex, states, starts, stamps, stamp, size);
            default:
                return size; // OP_CHAR and OP_MATCH are kept as threads, not expanded.
        }
    }

    /**
     * True where exactly one side of the gap is a word character; in "a b", pos 1 is a boundary,
     * and in "" pos 0 is not, since both sides count as non-word.
     */
    private static boolean atWordBoundary(String input, int pos) {
        boolean before = pos > 0 && isWordChar(input.charAt(pos - 1));
        boolean after = pos < input.length() && isWordChar(input.charAt(pos));
        return before != after;
    }

    /**
     * Word characters for \b and \B are any char Character.isLetterOrDigit accepts plus
     * underscore, which is wider than the \w ranges in CharClass.
     */
    static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    // =====================================================================
    // Compiled program, built instruction by instruction.
    // =====================================================================

    private static final class Program {
        /**
         * Held only for the exception message when the state limit is exceeded.
         */
        private final String pattern;
        private int[] op = new int[64];
        private int[] next1 = new int[64];
        private int[] next2 = new int[64];
        private CharClass[] cls = new CharClass[64];
        /**
         * Number of instructions emitted so far, which is also the index the next add will use.
         */
        private int size;

        Program(String pattern) {
            this.pattern = pattern;
        }

        /**
         * Appends one instruction and returns its index; growth comes first so the array write
         * below is always in bounds.
         */
        int add(int opcode, CharClass charClass, int primary, int secondary) {
            if (size == op.length) {
                grow();
            }
            // Nested quantifiers like ((a{64}){64}){64} multiply out here, so the state limit
            // rejects them before they can cost any matching time.
            if (size >= MAX_STATES) {
                throw new RegexSyntaxException(pattern,
                    "expands past " + MAX_STATES + " states");
            }
            op[size] = opcode;
            cls[size] = charClass;
            next1[size] = primary;
            next2[size] = secondary;
            // Returns the index just written, then advances size.
            return size++;
        }

        /**
         * Doubles capacity and copies only the filled prefix; the state limit stops growth long
         * before the doubling could overflow.
         */
        private void grow() {
            int cap = op.length * 2;
            int[] newOp = new int[cap];
            int[] newNext1 = new int[cap];
            int[] newNext2 = new int[cap];
            CharClass[] newCls = new CharClass[cap];
            System.arraycopy(op, 0, newOp, 0, size);
            System.arraycopy(next1, 0, newNext1, 0, size);
            System.arraycopy(next2, 0, newNext2, 0, size);
            System.arraycopy(cls, 0, newCls, 0, size);
            op = newOp;
            next1 = newNext1;
            next2 = newNext2;
            cls = newCls;
        }

        // Compiles a node so that everything it matches continues at {@code continuation}.
        // Building backwards keeps each combinator a straight chain of splits.
        int compile(Node node, int continuation) {
            // Returns the entry state of the node's code; because continuations are known first,
            // no instruction needs patching except the loop split.
            switch (node.kind) {
                case Node.EMPTY:
                    return continuation;
                case Node.CHAR:
                    // One consuming instruction whose only successor is the continuation; next2
                    // stays unused.
                    return add(OP_CHAR, node.charClass, continuation, -1);
                case Node.CONCAT: {
                    // Children are compiled from last to first, so each child's entry becomes the
                    // previous child's continuation.
                    int cur = continuation;
                    for (int i = node.children.size() - 1; i >= 0; i--) {
                        cur = compile(node.children.get(i), cur);
                    }
                    return cur;
                }
                case Node.ALT: {
                    // For branches A|B|C this builds split(A, split(B, C)), with every branch
                    // leading to the same continuation.
                    int cur = compile(node.children.get(node.children.size() - 1), continuation);
                    for (int i = node.children.size() - 2; i >= 0; i--) {
                        int branch = compile(node.children.get(i), continuation);
                        cur = add(OP_SPLIT, null, branch, cur);
                    }
                    return cur;
                }
                case Node.BOL:
                    return add(OP_BOL, null, continuation, -1);
                case Node.EOL:
                    return add(OP_EOL, null, continuation, -1);
                case Node.WORD_BOUNDARY:
                    return add(OP_WORD_BOUNDARY, null, continuation, -1);
                case Node.NOT_WORD_BOUNDARY:
                    return add(OP_NOT_WORD_BOUNDARY, null, continuation, -1);
                default: { // REPEAT
                    int cur = continuation;
                    if (node.max < 0) {
                        // A loop around one copy, preceded by min mandatory copies. The split is
                        // created empty first so the back edge can point at it.
                        int split = add(OP_SPLIT, null, -1, cur);
                        // The body's continuation is the split itself, which forms the back edge;
                        // for an empty body the split points to itself and the stamp check in
                        // addState ends the cycle.
                        int body = compile(node.children.get(0), split);
                        next1[split] = body;
                        cur = split;
                    } else {
                        // (max - min) optional copies, each behind its own split.
                        for (int i = 0; i < node.max - node.min; i++) {
                            // For a{1,3}: two optional copies are built as split(a, split(a,
                            // cont)), then one mandatory a goes in front, giving five states in
                            // all.
                            int body = compile(node.children.get(0), cur);
                            cur = add(OP_SPLIT, null, body, cur);
                        }
                    }
                    // Mandatory copies go in front of the optional part; a{2,} becomes a a
                    // followed by the a* loop, and x{0} emits nothing, so its entry is the
                    // continuation.
                    for (int i = 0; i < node.min; i++) {
                        cur = compile(node.children.get(0), cur);
                    }
                    return cur;
                }
            }
        }
    }

    // =====================================================================
    // AST
    // =====================================================================

    private static final class Node {
        /**
         * Node kind codes; kind decides which of charClass, children, min and max are set.
         */
        static final int EMPTY = 0;
        static final int CHAR = 1;
        static final int CONCAT = 2;
        static final int ALT = 3;
        static final int REPEAT = 4;
        static final int BOL = 5;
        static final int EOL = 6;
        static final int WORD_BOUNDARY = 7;
        static final int NOT_WORD_BOUNDARY = 8;

        final int kind;
        /**
         * Set through the factories after construction; CHAR uses charClass, CONCAT and ALT use
         * children, and REPEAT uses one child plus min and max.
         */
        CharClass charClass;
        List<Node> children;
        int min;
        int max; // -1 == unbounded

        Node(int kind) {
            this.kind = kind;
        }

        static Node atom(CharClass charClass) {
            Node node = new Node(CHAR);
            node.charClass = charClass;
            return node;
        }

        static Node group(int kind, List<Node> children) {
            Node node = new Node(kind);
            node.children = children;
            return node;
        }

        /**
         * Wraps exactly one child, which Program.compile copies once for each mandatory or
         * optional repetition.
         */
        static Node repeat(Node child, int min, int max) {
            Node node = new Node(REPEAT);
            node.children = new ArrayList<>(1);
            node.children.add(child);
            node.min = min;
            node.max = max;
            return node;
        }
    }

    // =====================================================================
    // Parser
    // =====================================================================

    private static final class Parser {
        private final String src;
        /**
         * Read cursor into src; each parse method leaves it just past what it consumed.
         */
        private int pos;
        /**
         * Current nesting of open groups; incremented on '(' and decremented after the matching
         * ')'.
         */
        private int groupDepth;

        Parser(String src) {
            this.src = src;
        }

        /**
         * A leftover character can only be an unmatched ')', because every other character is
         * consumed by parseConcat.
         */
        Node parse() {
            Node node = parseAlternation();
            if (pos != src.length()) {
                throw new RegexSyntaxException(src, "unexpected '" + src.charAt(pos) + "' at " + pos);
            }
            return node;
        }

        /**
         * An empty side such as "a|" becomes an EMPTY branch, which matches without consuming
         * input.
         */
        private Node parseAlternation() {
            List<Node> branches = new ArrayList<>(2);
            branches.add(parseConcat());
            while (pos < src.length() && src.charAt(pos) == '|') {
                pos++;
                branches.add(parseConcat());
            }
            return branches.size() == 1 ? branches.get(0) : Node.group(Node.ALT, branches);
        }

        /**
         * Stops at '|' or ')' so the enclosing alternation or group can handle them.
         */
        private Node parseConcat() {
            List<Node> parts = new ArrayList<>(4);
            while (pos < src.length()) {
                char c = src.charAt(pos);
                if (c == '|' || c == ')') {
                    break;
                }
                parts.add(parseQuantified());
            }
            if (parts.isEmpty()) {
                return new Node(Node.EMPTY);
            }
            return parts.size() == 1 ? parts.get(0) : Node.group(Node.CONCAT, parts);
        }

        /**
         * Quantifiers stack, so "a*{2}" becomes a repeat of a repeat.
         */
        private Node parseQuantified() {
            Node atom = parseAtom();
            while (pos < src.length()) {
                char c = src.charAt(pos);
                if (c == '*') {
                    pos++;
                    atom = Node.repeat(atom, 0, -1);
                } else if (c == '+') {
                    pos++;
                    atom = Node.repeat(atom, 1, -1);
                } else if (c == '?') {
                    pos++;
                    atom = Node.repeat(atom, 0, 1);
                } else if (c == '{') {
                    Node braced = parseBraces(atom);
                    if (braced == null) {
                        break;
                    }
                    atom = braced;
                } else {
                    break;
                }
                // Lazy and possessive markers carry no meaning here but must not be
                // reinterpreted as a new quantifier.
                if (pos < src.length() && (src.charAt(pos) == '?' || src.charAt(pos) == '+')) {
                    // "a*?" and "a*+" therefore compile exactly like "a*".
                    pos++;
                }
            }
            return atom;
        }

        // Parses {n} / {n,} / {n,m}. Returns null when the braces are not a quantifier at all, in
        // which case the caller treats '{' as a literal.
        private Node parseBraces(Node atom) {
            // The body is trimmed, so "{ 2 , 3 }" is accepted; a body that is not a number, such
            // as "{x}", yields null.
            int close = src.indexOf('}', pos);
            if (close < 0) {
                return null;
            }
            String body = src.substring(pos + 1, close);
            int comma = body.indexOf(',');
            int min;
            int max;
            try {
                if (comma < 0) {
                    min = Integer.parseInt(body.trim());
                    max = min;
                } else {
                    min = Integer.parseInt(body.substring(0, comma).trim());
                    String tail = body.substring(comma + 1).trim();
                    max = tail.isEmpty() ? -1 : Integer.parseInt(tail);
                }
            } catch (NumberFormatException e) {
                return null;
            }
            // Checked only after the numbers parse, so any numeric body with values outside
            // 0..MAX_REPEAT throws rather than falling back to a literal.
            if (min < 0 || min > MAX_REPEAT || max > MAX_REPEAT || (max >= 0 && max < min)) {
                throw new RegexSyntaxException(src,
                    "repetition {" + body + "} outside 0.." + MAX_REPEAT);
            }
            pos = close + 1;
            return Node.repeat(atom, min, max);
        }

        /**
         * Only called when pos < src.length(), since parseConcat checks before calling
         * parseQuantified.
         */
        private Node parseAtom() {
            char c = src.charAt(pos);
            switch (c) {
                case '(': {
                    pos++;
                    // Groups capture nothing: "(...)" and "(?:...)" both return the inner node
                    // unchanged.
                    if (src.startsWith("?:", pos)) {
                        pos += 2;
                    } else if (pos < src.length() && src.charAt(pos) == '?') {
                        // (?=..) (?!..) (?<..) (?P<..) (?'..': lookaround and named groups.
                        throw new RegexSyntaxException(src,
                            "lookaround and named groups are not supported");
                    }
                    // Depth bounds parser recursion so "(((((..." cannot exhaust the stack.
                    if (++groupDepth > 24) {
                        throw new RegexSyntaxException(src, "group nesting deeper than 24");
                    }
                    Node inner = parseAlternation();
                    // Reaching the end of the pattern without ')' means the group was never
                    // closed.
                    if (pos >= src.length() || src.charAt(pos) != ')') {
                        throw new RegexSyntaxException(src, "unbalanced '('");
                    }
                    pos++;
                    groupDepth--;
                    return inner;
                }
                case '[': {
                    return Node.atom(parseCharClass());
                }
                case '.': {
                    pos++;
                    return Node.atom(CharClass.anyExceptNewline());
                }
                case '^': {
                    pos++;
                    return new Node(Node.BOL);
                }
                case '$': {
                    pos++;
                    return new Node(Node.EOL);
                }
                case '\\': {
                    return parseEscape();
                }
                case '*':
                case '+':
                case '?': {
                    throw new RegexSyntaxException(src, "quantifier '" + c + "' without preceding atom");
                }
                // Any other character, including '{', '}' and ']', is a literal.
                default: {
                    pos++;
                    return Node.atom(CharClass.single(c));
                }
            }
        }

        /**
         * pos points at the backslash on entry and is left past the escape on return.
         */
        private Node parseEscape() {
            pos++;
            if (pos >= src.length()) {
                throw new RegexSyntaxException(src, "trailing backslash");
            }
            char c = src.charAt(pos);
            pos++;
            switch (c) {
                case 'd':
                    return Node.atom(CharClass.digits(false));
                case 'D':
                    return Node.atom(CharClass.digits(true));
                case 'w':
                    return Node.atom(CharClass.word(false));
                case 'W':
                    return Node.atom(CharClass.word(true));
                case 's':
                    return Node.atom(CharClass.space(false));
                case 'S':
                    return Node.atom(CharClass.space(true));
                case 'b':
                    return new Node(Node.WORD_BOUNDARY);
                case 'B':
                    return new Node(Node.NOT_WORD_BOUNDARY);
                case 'n':
                    return Node.atom(CharClass.single('\n'));
                case 't':
                    return Node.atom(CharClass.single('\t'));
                case 'r':
                    return Node.atom(CharClass.single('\r'));
                case 'u': {
                    // Exactly four hex digits are required, and four digits always fit in a char.
                    if (pos + 4 > src.length()) {
                        throw new RegexSyntaxException(src, "truncated \\u escape");
                    }
                    int code = 0;
                    for (int i = 0; i < 4; i++) {
                        int digit = Character.digit(src.charAt(pos + i), 16);
                        if (digit < 0) {
                            throw new RegexSyntaxException(src, "bad hex digit in \\u escape");
                        }
                        code = code * 16 + digit;
                    }
                    pos += 4;
                    return Node.atom(CharClass.single((char) code));
                }
                default:
                    // Any other escaped character stands for itself.
                    return Node.atom(CharClass.single(c));
            }
        }

        /**
         * Returns a class whose ranges are kept in the order written, with negation from a leading
         * '^'.
         */
        private CharClass parseCharClass() {
            pos++; // past '['
            CharClass.Builder builder = new CharClass.Builder();
            if (pos < src.length() && src.charAt(pos) == '^') {
                builder.negate();
                pos++;
            }
            // A ']' directly after '[' or '[^' is a member, not the end, so "[]a]" matches ']' or
            // 'a'.
            boolean first = true;
            while (true) {
                if (pos >= src.length()) {
                    throw new RegexSyntaxException(src, "unterminated character class");
                }
                char c = src.charAt(pos);
                if (c == ']' && !first) {
                    pos++;
                    break;
                }
                first = false;
                if (c == '\\') {
                    pos++;
                    if (pos >= src.length()) {
                        throw new RegexSyntaxException(src, "trailing backslash in character class");
                    }
                    char e = src.charAt(pos);
                    pos++;
                    // Only d, w and s are recognised as shorthands here; any other escaped char
                    // goes through unescape and is added as a single member.
                    if (!builder.addShorthand(e)) {
                        builder.addRange(unescape(e), unescape(e));
                    }
                    continue;
                }
                pos++;
                // Range: c-d, unless the '-' is directly followed by ']' ([abc-]).
                if (pos + 1 < src.length() && src.charAt(pos) == '-' && src.charAt(pos + 1) != ']') {
                    char high = src.charAt(pos + 1);
                    if (high == '\\') {
                        throw new RegexSyntaxException(src, "escaped range bound is not supported");
                    }
                    pos += 2;
                    // Bounds are compared as UTF-16 code units, so "[z-a]" throws.
                    if (high < c) {
                        throw new RegexSyntaxException(src, "inverted range " + c + "-" + high);
                    }
                    builder.addRange(c, high);
                } else {
                    builder.addRange(c, c);
                }
            }
            return builder.build();
        }

        /**
         * Maps n, t and r to their control chars; any other escaped char stands for itself, so
         * "\]" gives ']'.
         */
        private static char unescape(char c) {
            switch (c) {
                case 'n': return '\n';
                case 't': return '\t';
                case 'r': return '\r';
                default: return c;
            }
        }
    }

    // =====================================================================
    // Character classes, stored as inclusive ranges.
    // =====================================================================

    static final class CharClass {
        /**
         * Parallel inclusive bounds: range i covers lo[i]..hi[i], and negated inverts the test.
         */
        private final boolean negated;
        private final char[] lo;
        private final char[] hi;

        private CharClass(boolean negated, char[] lo, char[] hi) {
            this.negated = negated;
            this.lo = lo;
            this.hi = hi;
        }

        static CharClass single(char c) {
            return new CharClass(false, new char[] {c}, new char[] {c});
        }

        static CharClass anyExceptNewline() {
            return new CharClass(true, new char[] {'\n'}, new char[] {'\n'});
        }

        static CharClass digits(boolean negated) {
            return new CharClass(negated, new char[] {'0'}, new char[] {'9'});
        }

        static CharClass word(boolean negated) {
            // \w also covers the Cyrillic block.
            return new CharClass(negated,
                new char[] {'0', 'a', 'A', '_', 'Ѐ'},
                new char[] {'9', 'z', 'Z', '_', 'ӿ'});
        }

        static CharClass space(boolean negated) {
            return new CharClass(negated,
                new char[] {' ', '\t', '\n', '\r', '\f', 0x0B},
                new char[] {' ', '\t', '\n', '\r', '\f', 0x0B});
        }

        /**
         * Linear scan that stops at the first range containing c; digits(true) on '5' finds it
         * inside 0..9 and returns true != true, which is false.
         */
        boolean matches(char c) {
            boolean inside = false;
            for (int i = 0; i < lo.length; i++) {
                if (c >= lo[i] && c <= hi[i]) {
                    inside = true;
                    break;
                }
            }
            return negated != inside;
        }

        static final class Builder {
            /**
             * Ranges are only appended, never merged or sorted; overlapping or duplicate ranges
             * still give the right membership.
             */
            private final List<char[]> ranges = new ArrayList<>(4);
            private boolean negated;

            void negate() {
                negated = true;
            }

            void addRange(char from, char to) {
                ranges.add(new char[] {from, to});
            }

            // Returns false if the escape is not a shorthand class.
            boolean addShorthand(char c) {
                switch (c) {
                    case 'd':
                        addRange('0', '9');
                        return true;
                    case 'w':
                        addRange('0', '9');
                        addRange('a', 'z');
                        addRange('A', 'Z');
                        addRange('_', '_');
                        addRange('Ѐ', 'ӿ');
                        return true;
                    case 's':
                        addRange(' ', ' ');
                        addRange('\t', '\t');
                        addRange('\n', '\n');
                        addRange('\r', '\r');
                        addRange('\f', '\f');
                        addRange((char) 0x0B, (char) 0x0B);
                        return true;
                    default:
                        return false;
                }
            }

            /**
             * Splits each two-element pair into the parallel lo and hi arrays; an empty builder
             * cannot occur, because the parser always adds at least one range.
             */
            CharClass build() {
                char[] lo = new char[ranges.size()];
                char[] hi = new char[ranges.size()];
                for (int i = 0; i < ranges.size(); i++) {
                    lo[i] = ranges.get(i)[0];
                    hi[i] = ranges.get(i)[1];
                }
                return new CharClass(negated, lo, hi);
            }
        }
    }
}
