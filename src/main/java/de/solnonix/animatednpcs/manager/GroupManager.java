/*
 * Keeps named groups of NPC identifiers and applies animation commands to each member of a group.
 * Group names are lower-cased on every store and lookup, which makes them case-insensitive, while
 * member strings keep their case. Groups live in a concurrent map of insertion-ordered sets.
 * loadFromConfig replaces all groups from a plain map, and saveToConfig copies them back out as
 * lists.
 */
package de.solnonix.animatednpcs.manager;

import de.solnonix.animatednpcs.AnimatedNPCsPlugin;
import de.solnonix.animatednpcs.animation.AnimationType;
import de.solnonix.animatednpcs.integration.NpcAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GroupManager {

    private final AnimatedNPCsPlugin plugin;
    /**
     * Keys are always lower-case, and each set keeps members in insertion order and holds each
     * string once.
     */
    private final Map<String, Set<String>> groups = new ConcurrentHashMap<>();

    public GroupManager(AnimatedNPCsPlugin plugin) {
        this.plugin = plugin;
    }

    public void createGroup(String name) {
        // An existing group and its members are left untouched.
        groups.putIfAbsent(name.toLowerCase(), new LinkedHashSet<>());
    }

    public void deleteGroup(String name) {
        groups.remove(name.toLowerCase());
    }

    public boolean groupExists(String name) {
        return groups.containsKey(name.toLowerCase());
    }

    /**
     * Returns the stored set itself, or null for an unknown group, so changes to it change the
     * group.
     */
    public Set<String> getGroup(String name) {
        return groups.get(name.toLowerCase());
    }

    public Map<String, Set<String>> getAllGroups() {
        // The wrapper blocks adding or removing groups, but the member sets inside it are the
        // stored, modifiable ones.
        return Collections.unmodifiableMap(groups);
    }

    public boolean addNpcToGroup(String npcId, String groupName) {
        // Creates the group when it is missing and returns false when the NPC was already a
        // member.
        return groups.computeIfAbsent(groupName.toLowerCase(), k -> new LinkedHashSet<>()).add(npcId);
    }

    public boolean removeNpcFromGroup(String npcId, String groupName) {
        Set<String> group = groups.get(groupName.toLowerCase());
        // Returns false when the group is missing or did not contain the NPC.
        return group != null && group.remove(npcId);
    }

    /**
     * Scans every group and returns a new set of lower-case group names, so changing the result
     * does not affect the groups.
     */
    public Set<String> getGroupsForNpc(String npcId) {
        Set<String> result = new LinkedHashSet<>();
        for (Map.Entry<String, Set<String>> entry : groups.entrySet()) {
            if (entry.getValue().contains(npcId)) {
                result.add(entry.getKey());
            }
        }
        return result;
    }

    public void triggerAnimationForGroup(String groupName, AnimationType type) {
        Set<String> npcIds = groups.get(groupName.toLowerCase());
        if (npcIds == null) return;
        
        // Each entry is looked up first as an id, then as a name, and the animation is keyed by
        // the found NPC's id. Unknown NPCs are skipped here, unlike in queue and stop.
        for (String id : npcIds) {
            NpcAdapter npc = plugin.getNPCProvider().getNpcById(id);
            if (npc == null) {
                npc = plugin.getNPCProvider().getNpcByName(id);
            }
            if (npc != null) {
                plugin.getAnimationManager().getEngine().triggerAnimation(npc.getId(), type);
            }
        }
    }

    /**
     * Entries go to the engine exactly as stored, with no id or name lookup.
     */
    public void queueAnimationForGroup(String groupName, AnimationType type) {
        Set<String> npcIds = groups.get(groupName.toLowerCase());
        if (npcIds == null) return;
        
        for (String id : npcIds) {
            plugin.getAnimationManager().getEngine().queueAnimation(id, type);
        }
    }

    public void stopAnimationsForGroup(String groupName) {
        Set<String> npcIds = groups.get(groupName.toLowerCase());
        if (npcIds == null) return;
        
        for (String id : npcIds) {
            plugin.getAnimationManager().getEngine().stopAnimations(id);
        }
    }

    public void clear() {
        groups.clear();
    }

    /**
     * Replaces all groups. Keys that differ only in case collapse into one, and the later key in
     * the map's iteration order wins. Duplicate members in a list are dropped.
     */
    public void loadFromConfig(Map<String, List<String>> data) {
        groups.clear();
        for (Map.Entry<String, List<String>> entry : data.entrySet()) {
            groups.put(entry.getKey().toLowerCase(), new LinkedHashSet<>(entry.getValue()));
        }
    }

    /**
     * Builds fresh lists in a new ordered map, so the caller can change the result without
     * touching the groups.
     */
    public Map<String, List<String>> saveToConfig() {
        Map<String, List<String>> result = new LinkedHashMap<>();
        for (Map.Entry<String, Set<String>> entry : groups.entrySet()) {
            result.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return result;
    }
}
