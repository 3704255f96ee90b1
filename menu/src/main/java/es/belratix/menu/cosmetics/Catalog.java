package es.belratix.menu.cosmetics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Slot-based cosmetics catalog loaded from {@code cosmetics-catalog.json}: 4 slots + exclusivity rules.
 *
 * <p>Trust model: the catalog is an allow-list; authorisation lives in the signed
 * {@link es.belratix.menu.cosmetics.GrantVerifier.Grant} flags. {@link #filter} drops any item the
 * player's grant does not authorise, and items are accepted only from known ids. Missing/corrupt
 * catalog ⇒ empty catalog ⇒ everything filtered out ⇒ cosmetics off.
 */
public final class Catalog {

  /**
   * The path is resolved by the class loader, so it is relative to the classpath root and has no
   * leading slash.
   */
  private static final String RESOURCE = "assets/espectral-menu/cosmetics-catalog.json";
  private static final Logger LOGGER = LogManager.getLogger("espectral-client");

  public static final class Item {
    private final String id;
    private final String slot;
    /** Grant flag required (e.g. "supporter"), or null/empty if anyone may use it. */
    private final String requires;
    private final Map<String, String> names;

    public Item(final String id, final String slot, final String requires, final Map<String, String> names) {
      this.id = id;
      this.slot = slot;
      this.requires = requires;
      this.names = names;
    }

    public String id() { return this.id; }
    public String slot() { return this.slot; }
    public String requires() { return this.requires; }
    public Map<String, String> names() { return this.names; }

    /** Localised display name, falling back to English, then to the id. */
    public String name(final String lang) {
      final String n = this.names.get(lang);
      if (n != null) return n;
      final String en = this.names.get("en");
      return en != null ? en : this.id;
    }
  }

  /**
   * The catalog is built once at class initialisation and never changes afterwards. A failed load
   * stays empty until the process restarts.
   */
  private static final Catalog INSTANCE = load();

  private final Map<String, Item> items;
  private final List<String> slots;
  private final Map<String, Set<String>> exclusivity;

  private Catalog(final Map<String, Item> items, final List<String> slots, final Map<String, Set<String>> exclusivity) {
    this.items = items;
    this.slots = slots;
    this.exclusivity = exclusivity;
  }

  public static Catalog get() { return INSTANCE; }

  /** The item for an id, or {@code null} if it is not in this catalog. */
  public Item item(final String id) { return id == null ? null : this.items.get(id); }

  public boolean isItem(final String id) { return id != null && this.items.containsKey(id); }

  public List<String> slots() { return this.slots; }

  public Collection<Item> items() { return this.items.values(); }

  /** True if {@code itemId} exists in the catalog AND the holder may use it given their flags. */
  public boolean allowed(final String itemId, final Set<String> flags) {
    final Item item = this.item(itemId);
    // A null or empty requirement opens the item to everyone, even when flags is null. Otherwise
    // flags must contain the exact requirement string.
    if (item == null) return false;
    return item.requires() == null || item.requires().isEmpty()
        || (flags != null && flags.contains(item.requires()));
  }

  /**
   * Drop (null out) every slot item that is not in the catalog, sits in the wrong slot, or that the
   * holder's grant flags do not authorise, then apply the exclusivity rules.
   */
  public Loadout filter(final Loadout loadout, final Set<String> flags) {
    // A null loadout gives EMPTY rather than null, so callers never need a null check on the
    // result.
    if (loadout == null) return Loadout.EMPTY;
    Loadout kept = new Loadout(
        this.keep("espalda", loadout.espalda(), flags),
        this.keep("cuello", loadout.cuello(), flags),
        this.keep("cabeza", loadout.cabeza(), flags),
        this.keep("elitros", loadout.elitros(), flags));
    // Exclusivity runs after the per-slot checks. Only items that survived them can trigger a rule
    // or be removed by one.
    return this.applyExclusivity(kept);
  }

  /** Keep an item only if it's catalogued, sits in the requested slot, and is authorized by flags. */
  private String keep(final String slot, final String itemId, final Set<String> flags) {
    // An empty id counts as absent, so it never reaches the lookup.
    if (itemId == null || itemId.isEmpty()) return null;
    final Item item = this.item(itemId);
    // The slot check keeps a catalogued id from showing in any slot other than its own.
    if (item == null || !slot.equals(item.slot())) return null;
    return this.allowed(itemId, flags) ? itemId : null;
  }

  /** Build a {@link Loadout} from a loose slot→itemId map, accepting only catalogued ids in the right slot. */
  public Loadout fromMap(final Map<String, String> bySlot) {
    // Only the four slot keys are read, and any other key is ignored. Flags are not checked here;
    // callers run filter on the result.
    if (bySlot == null) return Loadout.EMPTY;
    return new Loadout(
        this.inSlot("espalda", bySlot.get("espalda")),
        this.inSlot("cuello", bySlot.get("cuello")),
        this.inSlot("cabeza", bySlot.get("cabeza")),
        this.inSlot("elitros", bySlot.get("elitros")));
  }

  private String inSlot(final String slot, final String itemId) {
    final Item item = this.item(itemId);
    return item != null && slot.equals(item.slot()) ? itemId : null;
  }

  /** For each rule, if the rule's slot has an item equipped, null any blocked item in every slot. */
  private Loadout applyExclusivity(Loadout loadout) {
    for (final Map.Entry<String, Set<String>> rule : this.exclusivity.entrySet()) {
      // A rule fires only when its key slot holds an item. An empty slot leaves the rule inactive.
      final String equipped = loadout.forSlot(rule.getKey());
      if (equipped == null) continue;
      final Set<String> blocked = rule.getValue();
      // The loadout is rebuilt after each removal, so later checks and later rules see items
      // already dropped. HashSet.contains(null) is false, so an empty slot is never matched.
      if (blocked.contains(loadout.espalda())) loadout = new Loadout(null, loadout.cuello(), loadout.cabeza(), loadout.elitros());
      if (blocked.contains(loadout.cuello())) loadout = new Loadout(loadout.espalda(), null, loadout.cabeza(), loadout.elitros());
      if (blocked.contains(loadout.cabeza())) loadout = new Loadout(loadout.espalda(), loadout.cuello(), null, loadout.elitros());
      if (blocked.contains(loadout.elitros())) loadout = new Loadout(loadout.espalda(), loadout.cuello(), loadout.cabeza(), null);
    }
    return loadout;
  }

  private static Catalog load() {
    final Map<String, Item> items = new LinkedHashMap<>();
    final List<String> slots = new ArrayList<>();
    final Map<String, Set<String>> exclusivity = new HashMap<>();
    try (InputStream in = Catalog.class.getClassLoader().getResourceAsStream(RESOURCE)) {
      if (in == null) {
        LOGGER.warn("Cosmetics catalog {} missing from jar; cosmetics disabled", RESOURCE);
      } else {
        final JsonObject root = new JsonParser()
            .parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        final JsonArray slotArr = root.getAsJsonArray("slots");
        if (slotArr != null) for (final JsonElement e : slotArr) slots.add(e.getAsString());
        final JsonArray exArr = root.getAsJsonArray("exclusive");
        if (exArr != null) for (final JsonElement e : exArr) {
          final JsonArray pair = e.getAsJsonArray();
          // Entries with fewer than two elements are skipped. A later entry for the same slot
          // replaces the earlier one.
          if (pair.size() < 2) continue;
          final String slot = pair.get(0).getAsString();
          final Set<String> blocked = new HashSet<>();
          for (final JsonElement id : pair.get(1).getAsJsonArray()) blocked.add(id.getAsString());
          exclusivity.put(slot, Collections.unmodifiableSet(blocked));
        }
        final JsonArray itemArr = root.getAsJsonArray("items");
        if (itemArr != null) for (final JsonElement e : itemArr) {
          final JsonObject o = e.getAsJsonObject();
          // A missing id or slot throws here, which lands in the catch below and empties the whole
          // catalog.
          final String id = o.get("id").getAsString();
          final String slot = o.get("slot").getAsString();
          // An absent requirement becomes null, which allowed treats as open to everyone.
          final String requires = o.has("requires") ? o.get("requires").getAsString() : null;
          final Map<String, String> names = new HashMap<>();
          if (o.has("name") && o.get("name").isJsonObject()) {
            for (final Map.Entry<String, JsonElement> n : o.getAsJsonObject("name").entrySet()) {
              names.put(n.getKey(), n.getValue().getAsString());
            }
          }
          // A duplicate id replaces the earlier item but keeps the first one's place in iteration
          // order.
          items.put(id, new Item(id, slot, requires, Collections.unmodifiableMap(names)));
        }
      }
    } catch (final Exception e) {
      LOGGER.warn("Failed to parse cosmetics catalog {}; cosmetics disabled: {}", RESOURCE, e.getMessage());
      // Clearing throws away whatever was parsed before the failure. A partly bad file therefore
      // gives an empty catalog, never a partial one.
      items.clear();
      slots.clear();
      exclusivity.clear();
    }
    return new Catalog(Collections.unmodifiableMap(items),
        Collections.unmodifiableList(slots),
        Collections.unmodifiableMap(exclusivity));
  }
}
