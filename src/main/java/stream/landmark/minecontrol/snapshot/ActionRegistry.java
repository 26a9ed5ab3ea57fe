/*
 * Maps action names to PlayerAction handlers in insertion order; registering a name again replaces
 * its handler, and get returns null for a name never registered.
 */
package stream.landmark.minecontrol.snapshot;

import java.util.LinkedHashMap;
import java.util.Map;

public class ActionRegistry {

    private final Map<String, PlayerAction> actions = new LinkedHashMap<>();

    public void register(String name, PlayerAction action) {
        actions.put(name, action);
    }

    public PlayerAction get(String name) {
        return actions.get(name);
    }

    public boolean contains(String name) {
        return actions.containsKey(name);
    }

    public int size() { return actions.size(); }
}
