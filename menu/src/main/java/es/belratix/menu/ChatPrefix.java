package es.belratix.menu;

/**
 * Detects whether a chat message was sent by a given player from the prefix of the message
 * itself. The sender is matched to text in the first {@link #PREFIX_LIMIT} characters, never to
 * the whole line, so a player name buried in the body of arbitrary chat is not classified as the
 * sender.
 *
 * <p>The prefix is the leading run of the line that reaches the first follow-on separator
 * ({@code >}, {@code :}, {@code »}, {@code |}) after a word character. Matching is exact
 * (char-equal) first, and case-insensitive only as a fallback, so an exact variant wins over one
 * that only matches ignoring case.
 *
 * <p>Bracketed segments ({@code [...]}) are skipped: no word inside them is matched, and
 * separators inside brackets are ignored.
 */
public final class ChatPrefix {
    /**
     * A sender name must end within this many characters, even when the separator comes later.
     */
    public static final int PREFIX_LIMIT = 48;

    // follow-on separators a prefix may end with
    private static final char[] SEPARATORS = {'>', ':', '»', '|'};

    private ChatPrefix() {}

    /**
     * Returns the index in {@code senderVariants} whose name occurs as a whole word token in the
     * prefix of {@code message}, or {@code -1} if none does. The first word of the prefix is tried
     * first, then the last one, exact match before the case-insensitive fallback.
     */
    public static int findSender(String message, String[] senderVariants) {
        if (message == null || senderVariants == null || senderVariants.length == 0) {
            return -1;
        }
        int end = prefixEnd(message);
        // Without a separator after a word there is no sender prefix, so the body is never
        // searched.
        if (end <= 0) {
            return -1;
        }
        // Example: "[VIP] Steve: hi" ends its prefix at index 11, so tokens are searched in 0..10
        // and "Steve" at index 6 matches.
        int limit = Math.min(end, PREFIX_LIMIT);
        int leading = firstTokenStart(message, limit);
        if (leading < 0) {
            return -1;
        }
        int trailing = lastTokenStart(message, limit);

        // Both token positions are tried exactly before either is tried ignoring case, so an exact
        // last word beats a case-insensitive first word.
        int exact = matchTokens(message, senderVariants, limit, leading, trailing, true);
        if (exact >= 0) {
            return exact;
        }
        return matchTokens(message, senderVariants, limit, leading, trailing, false);
    }

    /** Index where the sender prefix ends (the first follow-on separator), or -1 when none. */
    public static int prefixEnd(String message) {
        if (message == null) {
            return -1;
        }
        boolean seenWord = false;
        int brackets = 0;
        for (int i = 0; i < message.length(); i++) {
            char c = message.charAt(i);
            if (c == '[') {
                brackets++;
            } else if (c == ']') {
                // A stray ']' never drives the depth below zero.
                if (brackets > 0) {
                    brackets--;
                }
            } else if (!seenWord) {
                if (isWordChar(c)) {
                    seenWord = true;
                }
            } else if (brackets == 0 && isSeparator(c)) {
                return i;
            }
        }
        return -1;
    }

    private static int firstTokenStart(String message, int limit) {
        int brackets = 0;
        boolean inWord = false;
        for (int i = 0; i < limit; i++) {
            char c = message.charAt(i);
            if (c == '[') {
                brackets++;
                inWord = false;
            } else if (c == ']') {
                if (brackets > 0) {
                    brackets--;
                }
                inWord = false;
            } else {
                boolean word = isWordChar(c);
                if (brackets == 0 && word && !inWord) {
                    return i;
                }
                inWord = word;
            }
        }
        return -1;
    }

    private static int lastTokenStart(String message, int limit) {
        int brackets = 0;
        boolean inWord = false;
        int lastStart = -1;
        for (int i = 0; i < limit; i++) {
            char c = message.charAt(i);
            if (c == '[') {
                brackets++;
                inWord = false;
            } else if (c == ']') {
                if (brackets > 0) {
                    brackets--;
                }
                inWord = false;
            } else {
                boolean word = isWordChar(c);
                if (brackets == 0 && word && !inWord) {
                    lastStart = i;
                }
                inWord = word;
            }
        }
        return lastStart;
    }

    /**
     * Tries the first word of the prefix, then the last word when it starts later.
     */
    private static int matchTokens(
            String message, String[] variants, int limit, int leading, int trailing, boolean exact) {
        int atLeading = matchAt(message, variants, leading, limit, exact);
        if (atLeading >= 0) {
            return atLeading;
        }
        // With one token the last word is the first, and the lookup would only repeat.
        if (trailing <= leading) {
            return -1;
        }
        return matchAt(message, variants, trailing, limit, exact);
    }

    private static int matchAt(
            String message, String[] variants, int pos, int limit, boolean exact) {
        // Variants are tried in array order, so the lowest matching index wins at a position.
        for (int i = 0; i < variants.length; i++) {
            String name = variants[i];
            if (name == null || name.isEmpty()) {
                continue;
            }
            int end = pos + name.length();
            // The whole name must fit before the limit, which also keeps the charAt calls in
            // matchesAt in range.
            if (end > limit || end > message.length()) {
                continue;
            }
            // The name must end at a word boundary, so "Ste" cannot match inside "Steve"; pos is
            // always a token start.
            if (end < message.length() && isWordChar(message.charAt(end))) {
                continue;
            }
            if (matchesAt(message, pos, name, exact)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean matchesAt(String message, int pos, String name, boolean exact) {
        if (exact) {
            for (int i = 0; i < name.length(); i++) {
                if (message.charAt(pos + i) != name.charAt(i)) {
                    return false;
                }
            }
            return true;
        }
        return message.regionMatches(true, pos, name, 0, name.length());
    }

    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    private static boolean isSeparator(char c) {
        for (char separator : SEPARATORS) {
            if (c == separator) {
                return true;
            }
        }
        return false;
    }
}
