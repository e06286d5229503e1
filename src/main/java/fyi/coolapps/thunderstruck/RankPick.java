package fyi.coolapps.thunderstruck;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Chooses which rank profile applies: among the ranks a player has, the one
 * with the highest weight; on a tie the rank listed first wins, and among
 * ranks nobody assigns a weight, the list order.
 */
final class RankPick {
    private RankPick() {}

    /**
     * @param ranks the rank profiles, in configuration order
     * @param groups the player's groups with their weights (0 when a group
     *        carries no weight), keys lowercased so the check is
     *        case-insensitive both ways
     * @return the pick, or {@code null} when none of the profiles is assigned
     */
    static String best(List<String> ranks, Map<String, Integer> groups) {
        String best = null;
        // The best == null test takes the first match whatever its weight, so the starting 0 never
        // blocks a rank.
        int bestWeight = 0;

        for (String rank : ranks) {
            Integer weight = groups.get(rank.toLowerCase(Locale.ROOT));
            // Ranks the player lacks are skipped. A group of weight 0 still counts as assigned.
            if (weight == null) continue;
            // Strict > in list order = first listed wins a tie.
            if (best == null || weight > bestWeight) {
                best = rank;
                bestWeight = weight;
            }
        }

        return best;
    }
}
