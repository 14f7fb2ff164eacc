/*
 * Boots the game, uses the field manual, and checks that the client screen is the manual's, with
 * its title and a Life Support entry in the dump. After closing it and waiting five ticks, no
 * screen reopens, so the open request is used only once.
 */
package com.solnonex.planetaryterraforming.item;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.solnonex.planetaryterraforming.client.screen.FieldManualScreen;

import net.neoforged.fml.loading.StandInLauncher;

/** J29: right-clicking the field manual opens the manual's screen on the client, once per use. */
class FieldManualTest {
    @Test
    void usingTheManualOpensItsScreen() {
        StandInLauncher game = StandInLauncher.boot();
        game.run("give field_manual\nuseitem");
        assertInstanceOf(FieldManualScreen.class, game.client().screen);
        String screen = game.run("screen");
        assertTrue(screen.contains("text: PLANETARY FIELD MANUAL"), screen);
        assertTrue(screen.contains("text: Life Support"), screen);

        game.run("close\ntick 5");
        assertNull(game.client().screen, "the request is used up");
    }
}
