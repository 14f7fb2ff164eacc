package com.solnonex.planetaryterraforming.habitat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

/** J24: what breaking, placing and explosions do to a habitat, and the habitat advancements. */
class HabitatRulesTest {
    private static String block(HabitatGame h, BlockPos pos) { return h.run("block " + HabitatGame.xyz(pos)); }

    @Test
    void fixturesNeedSneakShellDamageIsRecordedAndPlayerBlocksBreakNormally() {
        HabitatGame h = HabitatGame.deploy();
        BlockPos panel = h.local(-3, 1, 4);
        h.run("break " + HabitatGame.xyz(panel));
        assertTrue(h.chat().contains("Sneak + mine to intentionally dismantle a prefab fixture."));
        assertTrue(block(h, panel).contains("habitat_oxygen_processor"));
        // Dismantled on purpose: it goes without a drop and the controller does not put it back.
        String dismantled = h.run("break " + HabitatGame.xyz(panel) + " sneak\nuse " + HabitatGame.xyz(h.pos) + "\nclose\nplayer");
        assertFalse(dismantled.contains("drop:") || dismantled.contains("slot 0:"), dismantled);
        assertTrue(block(h, panel).contains("minecraft:air"));

        // A door goes with both halves.
        BlockPos door = h.local(0, 0, 5);
        h.run("break " + HabitatGame.xyz(door) + " sneak");
        assertTrue(block(h, door).contains("minecraft:air") && block(h, door.above()).contains("minecraft:air"));

        // A shell block mined without sneaking is damage to repair; a block the player puts there forgets it.
        BlockPos wall = h.local(-5, 1, 0);
        h.run("break " + HabitatGame.xyz(wall) + "\ntick 10");
        assertEquals(1, h.controller.getMenuData().get(135));
        h.run("place " + HabitatGame.xyz(wall) + " minecraft:stone\ntick 10");
        assertEquals(0, h.controller.getMenuData().get(135));
        // That stone is the player's own: it breaks as any block and drops.
        assertTrue(h.run("break " + HabitatGame.xyz(wall)).contains("drop: 1 minecraft:stone"));

        // A starter deployer mined while building takes what it has built with it.
        BlockPos second = HabitatGame.site(h.game, 38, 60);
        h.run("place " + HabitatGame.xyz(second) + " starter_habitat_deployer south\ntick 100");
        assertTrue(block(h, second.offset(-5, -2, 5)).contains("habitat_floor_plate"));
        h.run("break " + HabitatGame.xyz(second));
        assertFalse(block(h, second.offset(-5, -2, 5)).contains("habitat_floor_plate"));
        assertTrue(block(h, second).contains("minecraft:air"));
    }

    @Test
    void explosionsSpareTheControllerAndFixturesAndClearShellForRepair() {
        HabitatGame h = HabitatGame.deploy();
        BlockPos outside = h.local(6, 0, -2);
        BlockPos panel = h.local(-3, 1, 4);
        h.run("place " + HabitatGame.xyz(outside) + " minecraft:stone\nexplode " + HabitatGame.xyz(outside.above()) + " 1.5\nexplode "
            + HabitatGame.xyz(panel) + " 1\nexplode " + HabitatGame.xyz(h.pos) + " 0.5\ntick 40");
        assertTrue(block(h, outside).contains("minecraft:air"));
        assertTrue(block(h, h.local(5, 1, -2)).contains("minecraft:air"));
        assertTrue(block(h, panel).contains("habitat_oxygen_processor"));
        assertTrue(block(h, h.pos).contains("habitat_controller"));
        // The controller records the cleared shell, the wall beside the first blast among it, for repair.
        List<String> damaged = List.of(block(h, h.pos).replaceAll("(?s).*DamagePositions:\\[L;([^]]*)].*", "$1").split(","));
        assertEquals(5, damaged.size(), damaged.toString());
        assertTrue(damaged.contains(String.valueOf(h.local(5, 1, -2).asLong())), damaged.toString());
        assertFalse(h.controller.isSealIntact());

        h.run("give habitat_repair_patch 9\nuse " + HabitatGame.xyz(h.pos) + "\ntick 40");
        assertTrue(h.chat().contains("Habitat repaired: 5 cells restored"));
        assertTrue(h.run("player").contains("4 planetaryterraforming:habitat_repair_patch"));
        assertTrue(block(h, h.local(5, 1, -2)).contains("habitat_panel}"));
        assertTrue(h.controller.isSealIntact());
    }

    @Test
    void habitatAdvancementsFollowTheHabitat() {
        HabitatGame h = HabitatGame.deploy();
        h.run("tick 40");
        assertTrue(done(h, "starter_habitat"));
        assertFalse(done(h, "working_life_support"));
        assertFalse(done(h, "logistics_room"));
        String c = HabitatGame.xyz(h.pos);
        h.run("give water_bucket\nuse " + c + "\ngive water_bucket\nuse " + c + "\ngive coal 8\nuse " + c
            + "\nhand 1\nplace " + HabitatGame.xyz(h.local(1, 0, 0)) + " creative_power_source\ntick 400");
        // The air is still filling the shell: no oxygen to spare yet.
        assertFalse(done(h, "working_life_support"));
        h.run("tick 300");
        assertTrue(done(h, "working_life_support"));
        // Both show on the habitat tab: each file's display title is a key of en_us.json.
        for (String name : new String[] {"starter_habitat", "working_life_support"}) {
            String title = com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(getClass().getResourceAsStream("/data/planetaryterraforming/advancement/habitat/" + name + ".json")))
                .getAsJsonObject().getAsJsonObject("display").getAsJsonObject("title").get("translate").getAsString();
            assertFalse(net.minecraft.locale.Language.getOrDefault(title, title).equals(title), title);
        }
        h.attach("logistics_module_deployer", -6, 0);
        h.run("tick 40");
        assertTrue(done(h, "logistics_room"));
        assertFalse(done(h, "greenhouse"));
    }

    /** The launcher's player listing shows the advancement done. */
    private static boolean done(HabitatGame h, String name) {
        return h.run("player").contains("advancement done: planetaryterraforming:habitat/" + name + "\n");
    }
}
