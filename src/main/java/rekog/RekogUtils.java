/*
 * Static helpers over collections of RekogItem. They count the entries of a given type and turn
 * the picked items into a JSON array of their labels.
 */
package rekog;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Counts and the filter form of the label list.
 */
public class RekogUtils {

    public static int countByType(String type, ArrayList items) {
        int count = 0;
        for (Object item : items) if (type.equals(((RekogItem) item).type)) count++;
        return count;
    }

    public static int countSelectedByType(String type, HashSet selected) {
        // The set is copied into a list so that countByType can be reused; every element must be a
        // RekogItem.
        return countByType(type, new ArrayList(selected));
    }

    /** The picked labels' names, as the event request takes them. */
    public static Object filterJson(HashSet selected) {
        JSONArray labels = new JSONArray();
        for (Object item : selected) labels.put(((RekogItem) item).label);
        return labels;
    }
}
