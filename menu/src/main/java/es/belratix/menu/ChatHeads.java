/*
 * Records which player sent each chat line so the chat can draw that player's face before it. A
 * sender arrives through setPendingSender and is taken once by takePendingSender, or is found by
 * matching the online players' names against the line's text. mapFirstLine then keys it both by
 * the line object and by its content in two weak maps. The skin lookups resolve the stored UUID
 * against the current player list on every call, so a skin change shows at once and a departed
 * player shows no face. clear empties both maps and the pending sender.
 */
package es.belratix.menu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_2960;
import net.minecraft.class_303;
import net.minecraft.class_310;
import net.minecraft.class_5481;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_8685;

/**
 * The chat heads: which player sent each chat message, so the chat can draw the sender's face before
 * the message's first line. The sender comes from the chat packet ({@link #setPendingSender}) or, when
 * it has none, from the names of the online players in the line's prefix ({@link #senderForText}).
 * A line's head is the sender's current skin in the player list, so a player who left shows none.
 */
public final class ChatHeads {

    /** First lines (and their contents) to their sender; weak, so lines the chat drops go too. */
    private static final Map<class_303<class_5481>, UUID> LINES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Second index by content, for callers that hold only a line's content; the second
     * skinForContent overload reads it.
     */
    private static final Map<class_5481, UUID> CONTENTS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Volatile so a sender set on one thread is seen by the thread that takes it; the read and the
     * clear in takePendingSender are two steps, not one atomic swap.
     */
    private static volatile UUID pendingSender;

    private ChatHeads() {}

    /** The sender of the chat message being received, for the chat to pick up. */
    public static void setPendingSender(UUID sender) {
        pendingSender = sender;
    }

    /** The pending sender, cleared. */
    public static UUID takePendingSender() {
        UUID sender = pendingSender;
        // Cleared on take so one message's sender cannot be picked up again by the next message.
        pendingSender = null;
        return sender;
    }

    /** The online player whose name is the sender in the line's prefix ("[VIP] Steve: hi"), or null. */
    public static UUID senderForText(String text) {
        class_310 client = class_310.method_1551();
        class_634 handler = client == null ? null : client.method_1562();
        // No text or no connection handler means no sender; the client is checked first so the
        // handler lookup never runs on null.
        if (text == null || handler == null) return null;
        // A snapshot copy, so the index findSender returns still points at the same entry when it
        // is read back below.
        List<class_640> players = new ArrayList<>(handler.method_2880());
        String[] names = new String[players.size()];
        // names[i] matches players.get(i); findSender returns an index into both arrays, or a
        // negative number for no match.
        for (int i = 0; i < names.length; i++) names[i] = players.get(i).method_2966().getName();
        int found = ChatPrefix.findSender(text, names);
        return found < 0 ? null : players.get(found).method_2966().getId();
    }

    /** Remembers the sender of a message's first visible line. */
    public static void mapFirstLine(UUID sender, class_303<class_5481> line) {
        if (sender == null || line == null) return;
        // Sender and line are stored only when both are present; a later call for the same line
        // replaces its sender.
        LINES.put(line, sender);
        // The content entry is added only when the line has content.
        if (line.method_1412() != null) CONTENTS.put(line.method_1412(), sender);
    }

    /** The skin texture of the line's sender, or null when the line has no online sender. */
    public static class_2960 skinForContent(class_303<class_5481> line) {
        class_640 entry = entry(line == null ? null : LINES.get(line));
        return entry == null ? null : entry.method_2968();
    }

    /** The skin of the sender of a line by its content, or null when it has no online sender. */
    public static class_8685 skinForContent(class_5481 content) {
        class_640 entry = entry(content == null ? null : CONTENTS.get(content));
        return entry == null ? null : entry.method_52810();
    }

    private static class_640 entry(UUID sender) {
        class_310 client = class_310.method_1551();
        class_634 handler = client == null ? null : client.method_1562();
        // Looked up fresh each time rather than cached; any missing piece (no client, no handler,
        // no sender) gives null, and so no head.
        return sender == null || handler == null ? null : handler.method_2871(sender);
    }

    /** Forgets every line's sender (on leaving a server). */
    public static void clear() {
        LINES.clear();
        CONTENTS.clear();
        pendingSender = null;
    }
}
