// Stand-in for Curios' ICurioStacksHandler: the real one cannot be had here.
package top.theillusivec4.curios.api.type.inventory;

/** One curio slot type of an entity. */
public interface ICurioStacksHandler {
    IDynamicStackHandler getStacks();
}
