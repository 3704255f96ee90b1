package es.belratix.menu.cosmetics;

import es.belratix.menu.ClientConfig;
import es.belratix.menu.Compat;

import java.util.UUID;

import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Cosmetics facade for the rest of the client. It separates two concerns:
 *
 * <ul>
 *   <li><b>Supporter tier</b> (name-tag badge, MVP flag). Gated by a verified
 *       {@link GrantVerifier.Grant} bound to the player's UUID; a missing or rejected grant means
 *       non-entitled.</li>
 *   <li><b>Cosmetic look</b> (the slot-based decoration from the {@link Catalog}). Unknown or
 *       unauthorized items are ignored. The look is read from {@link CosmeticsService}; {@code null}
 *       means nothing is drawn.</li>
 * </ul>
 *
 * <p>Entry points are no-ops when disabled: the name-tag path returns the name unchanged, and the
 * look is returned only when there is data.
 */
public final class Cosmetics {

  /** Feature-disable id for cosmetics. */
  public static final String FEATURE_COSMETICS = "cosmetics";
  /** Sub-feature gate for the supporter-tier name-tag badge only; does NOT disable cosmetics slots. */
  public static final String FEATURE_BADGES = "badges";

  private Cosmetics() { }

  /**
   * The cosmetic look to draw for {@code uuid}, or {@code null} when nothing should be drawn. Honours
   * the user's per-surface toggles ({@code ClientConfig.CosmeticsState}): self reads {@code own},
   * others read {@code others}. Other players only show a look when they have a verified grant.
   */
  public static Loadout loadoutFor(final UUID uuid) {
    if (uuid == null || !feature(FEATURE_COSMETICS)) return null;
    ClientConfig.CosmeticsState state = ClientConfig.getInstance().cosmeticsState();
    if (isSelf(uuid)) {
      if (!state.own) return null;
      CosmeticsService.Own own = CosmeticsService.own();
      // The state file may name another account's uuid. Its look is used only when that uuid is
      // the current player's.
      if (!ownMatches(uuid, own)) return null;
      // A missing grant means non-entitled: no look is shown.
      if (own.grant() == null) return null;
      return ownSlots(own.loadout(), state);
    }
    if (!state.others) return null;
    GrantVerifier.Grant grant = CosmeticsService.peerGrant(uuid);
    // A peer without a verified grant shows nothing, even when the bridge sent a look.
    if (grant == null) return null;
    Loadout loadout = CosmeticsService.peerLoadout(uuid);
    // An empty loadout is reported as null, so renderers need only one check.
    return loadout == null || loadout.isEmpty() ? null : loadout;
  }

  // Cache of the slot-filtered own loadout, keyed on the source snapshot identity + the slot mask, so
  // repeated calls with an unchanged snapshot allocate nothing.
  private static volatile Loadout lastOwnSource;
  private static volatile int lastOwnMask = -1;
  private static volatile Loadout lastOwnFiltered;

  /**
   * Apply the user's per-slot visibility ({@code slotMask}) to the player's OWN look. Runs only on
   * the own surface. An all-hidden result returns {@code null}.
   */
  private static Loadout ownSlots(final Loadout loadout, final ClientConfig.CosmeticsState state) {
    if (loadout == null) return null;
    // With every slot shown (mask == 0b10111) the filter is a no-op; return the snapshot untouched.
    if (state.slotMask == ClientConfig.ALL_SLOTS) {
      return loadout;
    }
    // Rebuild only when the underlying snapshot or the slot mask changes.
    if (loadout == lastOwnSource && state.slotMask == lastOwnMask) {
      return lastOwnFiltered;
    }
    Loadout filtered = new Loadout(
        state.slotVisible("espalda") ? loadout.espalda() : null,
        state.slotVisible("cuello") ? loadout.cuello() : null,
        state.slotVisible("cabeza") ? loadout.cabeza() : null,
        state.slotVisible("elitros") ? loadout.elitros() : null);
    // An all-hidden result is cached as null, so later calls with the same inputs also return null
    // without rebuilding.
    Loadout result = filtered.isEmpty() ? null : filtered;
    lastOwnSource = loadout;
    lastOwnMask = state.slotMask;
    lastOwnFiltered = result;
    return result;
  }

  /**
   * True when the badge should show for {@code uuid}: for self, when the own identity matches and
   * opted into sharing; for peers, when the bridge reported them present.
   */
  public static boolean hasBadge(final UUID uuid) {
    if (uuid == null || !feature(FEATURE_BADGES)) return false;
    if (isSelf(uuid)) {
      CosmeticsService.Own own = CosmeticsService.own();
      // For self, the badge needs only the matching uuid and the share opt-in, with no grant. The
      // grant check is added in isSupporter.
      return ownMatches(uuid, own) && own.share();
    }
    // A peer gets the badge whenever the bridge listed it, whether or not its grant verified.
    return CosmeticsService.peerPresent(uuid);
  }

  /**
   * True when {@code uuid} shows a badge and its current verified grant carries the "supporter" flag.
   * Fail-closed: a missing grant returns false.
   */
  public static boolean isSupporter(final UUID uuid) {
    if (!hasBadge(uuid)) return false;
    // The grant is read from the same source hasBadge used, own state for self and the peer cache
    // for others.
    GrantVerifier.Grant grant = isSelf(uuid) ? CosmeticsService.own().grant() : CosmeticsService.peerGrant(uuid);
    return grant != null && grant.hasFlag("supporter");
  }

  /**
   * True when the player's OWN current verified grant carries the "mvp" flag. Fail-closed: absence or
   * mismatch of the local grant returns false.
   */
  public static boolean ownMvp() {
    class_310 mc = class_310.method_1551();
    CosmeticsService.Own own = CosmeticsService.own();
    return mc != null && mc.field_1724 != null
        && ownMatches(mc.field_1724.method_5667(), own)
        && own.grant() != null
        && own.grant().hasFlag("mvp");
  }

  /** True when cosmetics are on and emotes are enabled both in the config and in the own state. */
  public static boolean emotesEnabled() {
    return feature(FEATURE_COSMETICS)
        && ClientConfig.getInstance().cosmeticsState().emotes
        && CosmeticsService.own().emotes();
  }

  /** The shared reduced-motion setting from the client config. */
  public static boolean reducedMotion() {
    return ClientConfig.getInstance().reducedMotion();
  }

  /** True when cosmetics physics is enabled and reduced motion is off. */
  public static boolean physicsEnabled() {
    return ClientConfig.getInstance().cosmeticsState().physics && !reducedMotion();
  }

  // ---- Tick driver + name-tag seam ----------------------------------------------------------

  /** Per-tick driver; forwards to {@link CosmeticsService#onClientTick}. */
  public static void onClientTick(final class_310 client) {
    CosmeticsService.onClientTick(client);
  }

  /**
   * Decorate a player's name with the supporter badge. Returns {@code base} unchanged when the badge
   * feature is off or the player has no badge.
   */
  public static class_2561 decorateNameTag(final class_2561 base, final UUID playerUuid) {
    if (base == null || playerUuid == null || !feature(FEATURE_BADGES)) {
      return base;
    }
    if (!hasBadge(playerUuid)) return base;
    boolean supporter = isSupporter(playerUuid);
    // A badge holder who is not a supporter still gets a prefix; the supporter flag only chooses
    // which one.
    return Compat.append(Compat.badgePrefix(supporter), base);
  }

  /**
   * Decorate an in-world entity's name tag; any non-player entity is returned unchanged.
   */
  public static class_2561 decorateEntityNameTag(final class_2561 base, final Object entity) {
    if (entity instanceof class_1657 player) {
      return decorateNameTag(base, player.method_5667());
    }
    return base;
  }

  /** Render a cosmetics suite label via {@link Compat#suiteLabel}. */
  public static class_2561 suiteLabel(final String translationKey) {
    return Compat.suiteLabel(translationKey);
  }

  // ---- Internals ----------------------------------------------------------------------------

  private static boolean feature(final String id) {
    return ClientConfig.getInstance().isFeatureEnabled(id);
  }

  /** True when {@code uuid} is the local, currently-logged-in player (i.e. the "own" surface). */
  private static boolean isSelf(final UUID uuid) {
    class_310 mc = class_310.method_1551();
    // With no player loaded this is false, so any uuid is then handled as a peer.
    return mc != null && mc.field_1724 != null && uuid.equals(mc.field_1724.method_5667());
  }

  /** Defensive self-bind: the own identity only counts when it is for the uuid in question. */
  private static boolean ownMatches(final UUID uuid, final CosmeticsService.Own own) {
    // own.uuid stays null until a state file with a parsable uuid is read. Own.EMPTY therefore
    // never matches.
    return own.uuid() != null && own.uuid().equals(uuid);
  }

}
