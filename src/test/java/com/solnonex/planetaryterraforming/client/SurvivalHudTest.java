package com.solnonex.planetaryterraforming.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.fml.loading.StandInLauncher;
import org.junit.jupiter.api.Test;

/**
 * J42: the survival HUD draws the server's payload (oxygen, temperature, suit); H hides and shows it, Ctrl+H
 * toggles the debug panel, both saved to the HUD's preferences file.
 * Written so that it leaves the preferences as it found them.
 */
class SurvivalHudTest {
    @Test
    void hudShowsThePayloadAndTheKeyTogglesIt() throws IOException {
        StandInLauncher game = StandInLauncher.boot();
        Path prefs = FMLPaths.CONFIGDIR.get().resolve("planetaryterraforming-hud.properties");
        String before = game.run("tick 40\nhud");
        assertTrue(before.contains("hud planetaryterraforming:survival_hud: "), "the payload arrived: " + before);
        boolean shown = before.contains(": SURV\n");
        if (shown) assertTrue(before.contains(": O2\n") && before.contains(": 37.0C\n"), before);

        String toggled = game.run("key cycle\nhud");
        assertNotEquals(shown, toggled.contains(": SURV\n"), toggled);
        assertTrue(Files.readString(prefs).contains("mode=" + (shown ? "HIDDEN" : "COMBINED")));
        assertEquals(shown, game.run("key cycle\nhud").contains(": SURV\n"));

        boolean debug = before.contains(": SURVIVAL DEBUG\n");
        String withDebug = game.run("key cycle ctrl\nhud");
        assertNotEquals(debug, withDebug.contains(": SURVIVAL DEBUG\n"), withDebug);
        if (!debug) assertTrue(withDebug.contains("Dead Atmosphere  E0"), "the planet's state reaches the debug panel: " + withDebug);
        assertTrue(Files.readString(prefs).contains("debug=" + !debug));
        game.run("key cycle ctrl");
        assertEquals(debug, game.run("hud").contains(": SURVIVAL DEBUG\n"));
    }
}
