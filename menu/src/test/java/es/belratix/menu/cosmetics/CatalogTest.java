/*
 * Checks Catalog against the test catalog. fromMap keeps only known items named in their own slot.
 * filter also drops items whose flag the wearer lacks, and items excluded by an item worn in
 * another slot. In the expected Loadouts, espalda comes first, cuello second and elitros fourth.
 */
package es.belratix.menu.cosmetics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The catalog the tests ship (test resources) holds the shipped elytras and three test items with a rule. */
class CatalogTest {

    private final Catalog catalog = Catalog.get();

    @Test
    void onlyCataloguedItemsInTheirSlotAndAllowedByTheFlagsSurvive() {
        // elitros_vidriera exists but is asked for under cabeza, and elitros_inventados is
        // unknown, so both of those slots come back null.
        Loadout asked = catalog.fromMap(Map.of("espalda", "capa_prueba", "cuello", "bufanda_prueba",
                "cabeza", "elitros_vidriera", "elitros", "elitros_inventados"));
        assertEquals(new Loadout("capa_prueba", "bufanda_prueba", null, null), asked);

        Loadout worn = new Loadout(null, "bufanda_prueba", "corona_prueba", "elitros_vidriera");
        // With no flags only elitros_vidriera stays. Adding supporter keeps the scarf, and the
        // crown survives only once mvp is added too.
        assertEquals(new Loadout(null, null, null, "elitros_vidriera"), catalog.filter(worn, Set.of()));
        assertEquals(new Loadout(null, "bufanda_prueba", null, "elitros_vidriera"), catalog.filter(worn, Set.of("supporter")));
        assertEquals(worn, catalog.filter(worn, Set.of("supporter", "mvp")));
        assertEquals(new Loadout(null, null, null, null), catalog.filter(new Loadout("elitros_ceniza", null, null, null), Set.of()),
                "an item is dropped from a slot that is not its own");
    }

    @Test
    void anItemInARuleSlotBlocksItsExclusives() {
        // capa_prueba in espalda removes elitros_ceniza but not elitros_nebulosa. elitros_ceniza
        // worn alone stays, so the block comes only from the item in the other slot.
        assertEquals(new Loadout("capa_prueba", null, null, null),
                catalog.filter(new Loadout("capa_prueba", null, null, "elitros_ceniza"), Set.of()));
        assertEquals(new Loadout(null, null, null, "elitros_ceniza"),
                catalog.filter(new Loadout(null, null, null, "elitros_ceniza"), Set.of()));
        assertEquals(new Loadout("capa_prueba", null, null, "elitros_nebulosa"),
                catalog.filter(new Loadout("capa_prueba", null, null, "elitros_nebulosa"), Set.of()));
    }
}
