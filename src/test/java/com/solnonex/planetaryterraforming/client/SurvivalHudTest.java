package com.solnonex.planetaryterraforming.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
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
 * The tests' game folder starts with no preferences (the defaults: shown, no debug), and the test leaves them so.
 */
class SurvivalHudTest {
    @Test
    void hudShowsThePayloadAndTheKeyTogglesIt() throws IOException {
        StandInLauncher game = StandInLauncher.boot();
        Path prefs = FMLPaths.CONFIGDIR.get().resolve("planetaryterraforming-hud.properties");
        String before = game.run("tick 40\nhud");
        assertTrue(before.contains("hud planetaryterraforming:survival_hud: "), "the payload arrived: " + before);
        assertTrue(before.contains(": SURV\n") && before.contains(": O2\n") && before.contains(": 37.0C\n"), before);
        assertFalse(before.contains(": SURVIVAL DEBUG\n"), before);

        String toggled = game.run("key cycle\nhud");
        assertFalse(toggled.contains(": SURV\n"), toggled);
        assertTrue(Files.readString(prefs).contains("mode=HIDDEN"));
        assertTrue(game.run("key cycle\nhud").contains(": SURV\n"));

        String withDebug = game.run("key cycle ctrl\nhud");
        assertTrue(withDebug.contains(": SURVIVAL DEBUG\n"), withDebug);
        assertTrue(withDebug.contains("Dead Atmosphere  E0"), "the planet's state reaches the debug panel: " + withDebug);
        assertTrue(Files.readString(prefs).contains("debug=true"));
        game.run("key cycle ctrl");
        assertFalse(game.run("hud").contains(": SURVIVAL DEBUG\n"));
    }
}
