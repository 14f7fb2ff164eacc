// Stand-in for Minecraft's AdvancementProgress: the real game cannot be had here.
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Which criteria of one advancement a player has; done when all are granted. */
public class AdvancementProgress {
    private final List<String> criteria;
    private final Set<String> granted = new LinkedHashSet<>();

    public AdvancementProgress(AdvancementHolder advancement) { this.criteria = advancement.criteria(); }

    public boolean grantProgress(String criterion) { return criteria.contains(criterion) && granted.add(criterion); }

    public boolean isDone() { return !criteria.isEmpty() && granted.containsAll(criteria); }

    public Iterable<String> getRemainingCriteria() { return criteria.stream().filter(c -> !granted.contains(c)).toList(); }
}
