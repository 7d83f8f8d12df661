package com.meldatix.home;

import java.util.ArrayList;
import java.util.List;

/** Favourite app ids filtered against what is installed. */
final class FavoriteApps {
    private FavoriteApps() {}

    /** The saved ids that are still available, in saved order. */
    static List<String> available(List<String> saved, List<String> available) {
        List<String> result = new ArrayList<>();
        for (String id : saved) if (available.contains(id)) result.add(id);
        return result;
    }
}
