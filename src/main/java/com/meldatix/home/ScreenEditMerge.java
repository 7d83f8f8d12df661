package com.meldatix.home;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Three-way merge of a screen config per key: a value the local side changed from base wins,
 * otherwise the remote value (or its absence) is taken. Objects present on all three sides merge
 * recursively, and a key the local side removed stays removed. A null base or remote counts as
 * empty.
 */
final class ScreenEditMerge {
  static JSONObject merge(JSONObject base, JSONObject local, JSONObject remote) throws Exception {
    // The copy keeps the result free of objects shared with the inputs.
    return new JSONObject(mergeObjects(base == null ? new JSONObject() : base, local, remote == null ? new JSONObject() : remote).toString());
  }

  private static JSONObject mergeObjects(JSONObject base, JSONObject local, JSONObject remote) throws Exception {
    final JSONObject result = new JSONObject();
    for (Iterator<String> keys = local.keys(); keys.hasNext(); ) {
      final String key = keys.next();
      final Object mine = local.get(key), theirs = remote.opt(key), original = base.opt(key);
      if (mine instanceof JSONObject && theirs instanceof JSONObject && original instanceof JSONObject) {
        result.put(key, mergeObjects((JSONObject) original, (JSONObject) mine, (JSONObject) theirs));
      } else if (!base.has(key) || !same(original, mine)) {
        result.put(key, mine);
      } else if (remote.has(key)) {
        result.put(key, theirs);
      }
    }
    // Keys only the remote side has are taken unless base had them, which means a local removal.
    for (Iterator<String> keys = remote.keys(); keys.hasNext(); ) {
      final String key = keys.next();
      if (!local.has(key) && !base.has(key)) result.put(key, remote.get(key));
    }
    return result;
  }

  /** JSON equality: key order does not matter and numbers compare by value, so 1 equals 1.0. */
  private static boolean same(Object a, Object b) {
    if (a instanceof JSONObject && b instanceof JSONObject) {
      final JSONObject left = (JSONObject) a, right = (JSONObject) b;
      if (left.length() != right.length()) return false;
      for (Iterator<String> keys = left.keys(); keys.hasNext(); ) {
        final String key = keys.next();
        if (!right.has(key) || !same(left.opt(key), right.opt(key))) return false;
      }
      return true;
    }
    if (a instanceof JSONArray && b instanceof JSONArray) {
      final JSONArray left = (JSONArray) a, right = (JSONArray) b;
      if (left.length() != right.length()) return false;
      for (int index = 0; index < left.length(); index += 1) if (!same(left.opt(index), right.opt(index))) return false;
      return true;
    }
    if (a instanceof Number && b instanceof Number) return ((Number) a).doubleValue() == ((Number) b).doubleValue();
    return a == null ? b == null : a.equals(b);
  }
}
