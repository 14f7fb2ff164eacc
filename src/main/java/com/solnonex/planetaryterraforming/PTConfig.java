/*
 * Defines a NeoForge config spec holding one boolean option,
 * restoration.enableNaturalOreRestoration, which defaults to false. The static initializer creates
 * the option value before it builds SPEC.
 */
package com.solnonex.planetaryterraforming;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class PTConfig {
    public static final ModConfigSpec SPEC;

    public static final ModConfigSpec.BooleanValue ENABLE_NATURAL_ORE_RESTORATION;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();
        builder.push("restoration");
        ENABLE_NATURAL_ORE_RESTORATION = builder
                .comment("Allow restored geology to repopulate natural vanilla ore veins in dead-planet chunks.",
                        "Disabled by default so manufactured-resource progression remains relevant.",
                        "Enable this if you want coal/iron/copper at epoch 5, gold/redstone/lapis at epoch 6,",
                        "and diamond/emerald at epoch 7.")
                .define("enableNaturalOreRestoration", false);
        // pop closes the "restoration" section that push opened, so the option's full key is
        // restoration.enableNaturalOreRestoration.
        builder.pop();
        // build runs after every define, because only values defined before this call end up in
        // SPEC.
        SPEC = builder.build();
    }

    private PTConfig() {
    }
}
