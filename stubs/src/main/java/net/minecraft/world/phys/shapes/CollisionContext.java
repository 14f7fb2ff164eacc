// Stand-in for Minecraft's CollisionContext: the real game cannot be had here.
package net.minecraft.world.phys.shapes;

/** Who asks for a shape; the stand-in has no per-entity shapes, so there is one context. */
public interface CollisionContext {
    CollisionContext EMPTY = new CollisionContext() {
    };

    static CollisionContext empty() {
        return EMPTY;
    }
}
