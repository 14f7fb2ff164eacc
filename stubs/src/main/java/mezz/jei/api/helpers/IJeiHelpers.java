// Stand-in for JEI's IJeiHelpers: the real one cannot be had here.
package mezz.jei.api.helpers;

public interface IJeiHelpers {
    IGuiHelper getGuiHelper();
}
