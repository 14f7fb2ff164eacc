// Stand-in for Minecraft's VoxelShape: the real game cannot be had here.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.core.Direction;

/** A plain shape value: a union of boxes in block units (0..1), with no collision engine behind it. */
public final class VoxelShape {
    final List<double[]> boxes;

    VoxelShape(List<double[]> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** Whether one box covers the whole block face on the given side. */
    public boolean coversFace(Direction face) {
        int axis = face.getAxis().ordinal();
        boolean positive = face.getStepX() + face.getStepY() + face.getStepZ() > 0;
        for (double[] b : boxes) {
            boolean onFace = positive ? b[axis + 3] >= 1 : b[axis] <= 0;
            boolean full = true;
            for (int other = 0; other < 3; other++) {
                if (other != axis && (b[other] > 0 || b[other + 3] < 1)) full = false;
            }
            if (onFace && full) return true;
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder("VoxelShape[");
        for (double[] b : boxes) out.append(java.util.Arrays.toString(b));
        return out.append(']').toString();
    }
}
