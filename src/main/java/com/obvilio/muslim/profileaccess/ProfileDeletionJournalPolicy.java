/*
 * Keeps a versioned JSON catalog that journals profile deletions in progress. Each entry moves one
 * profile through ordered phases and carries a sequence stamp, and an optional batch lists the
 * profile ids a deletion covers. encode turns a Catalog into a JSON string, and decode parses it
 * back strictly: extra or missing keys, non-integer numbers, unsorted or repeated entries and
 * out-of-range values all raise JSONException. The Entry, Batch and Catalog constructors apply the
 * same rules, so catalogs built in code and decoded catalogs agree. nextSequence supplies the
 * stamp that callers hand to Entry.advance.
 */
package com.obvilio.muslim.profileaccess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProfileDeletionJournalPolicy {
  static final int FORMAT_VERSION = 1;
  /**
   * Caps both the number of catalog entries and the number of batch profile ids.
   */
  static final int MAX_ENTRIES = 32;
  static final int MAX_PLAINTEXT_BYTES = 32 * 1024;
  // Largest integer that survives a round trip through a JSON double (2^53 - 1).
  private static final long MAX_SAFE_INTEGER = 9007199254740991L;
  /**
   * Requires "wp_" followed by exactly 32 lowercase hex characters, because matches() tests the
   * whole string.
   */
  private static final Pattern PROFILE_ID = Pattern.compile("wp_[a-f0-9]{32}");

  /**
   * Declaration order is the deletion order, since next() walks ordinals. Persisted entries store
   * the constant name, so reordering changes how phases progress but not how stored names decode.
   */
  enum Phase {
    STAGED,
    CREDENTIAL_TOMBSTONED,
    ALARMS_REVOKED,
    RUNTIME_STOPPED,
    PENDING_INTENTS_CANCELLED,
    ALARMS_PURGED,
    STATUS_PURGED,
    READER_PURGED,
    PROFILE_DELETED;

    /**
     * For example, STAGED yields CREDENTIAL_TOMBSTONED, while PROFILE_DELETED yields null as the
     * terminal phase.
     */
    Phase next() {
      int index = ordinal() + 1;
      return index < values().length ? values()[index] : null;
    }
  }

  /**
   * Immutable record of one profile's deletion progress; the profile id, intent id, sequence and
   * phase are all validated on construction.
   */
  static final class Entry {
    final String profileId;
    final String intentId;
    final long sequence;
    final Phase phase;

    /**
     * The sequence must be at least 1, while a catalog's lastSequence may be 0.
     */
    Entry(String profileId, String intentId, long sequence, Phase phase) {
      if (!validProfileId(profileId)
          || !validIntentId(intentId)
          || !validPositiveSequence(sequence)
          || phase == null) {
        throw new IllegalArgumentException("invalid deletion entry");
      }
      this.profileId = profileId;
      this.intentId = intentId;
      this.sequence = sequence;
      this.phase = phase;
    }

    /**
     * Returns a new entry rather than mutating this one. Only the validity of nextSequence is
     * checked, not whether it exceeds the current sequence, so callers typically pass
     * nextSequence(catalog.lastSequence).
     */
    Entry advance(long nextSequence) {
      Phase next = phase.next();
      if (next == null) {
        throw new IllegalStateException("terminal deletion entry");
      }
      return new Entry(profileId, intentId, nextSequence, next);
    }

    /**
     * Matches on all four fields, so the same profile at a different phase or stamp counts as a
     * different entry.
     */
    boolean sameIdentity(Entry other) {
      return other != null
          && profileId.equals(other.profileId)
          && intentId.equals(other.intentId)
          && sequence == other.sequence
          && phase == other.phase;
    }
  }

  static final class Batch {
    final String batchId;
    final List<String> profileIds;

    /**
     * Canonicalises ids by sorting and rejecting duplicates, so ["wp_b…", "wp_a…"] is stored as
     * [a, b], and two batches listing the same ids in any order pass sameIdentity.
     */
    Batch(String batchId, List<String> profileIds) {
      if (!validIntentId(batchId)) {
        throw new IllegalArgumentException("batchId");
      }
      List<String> canonical = canonicalProfileIds(profileIds);
      if (canonical.isEmpty()) {
        throw new IllegalArgumentException("profileIds");
      }
      this.batchId = batchId;
      this.profileIds = Collections.unmodifiableList(canonical);
    }

    boolean sameIdentity(Batch other) {
      return other != null
          && batchId.equals(other.batchId)
          && profileIds.equals(other.profileIds);
    }
  }

  static final class Catalog {
    final long lastSequence;
    final List<Entry> entries;
    final Batch batch;

    /**
     * lastSequence is the high-water mark, and every entry's sequence must be no greater than it.
     */
    Catalog(long lastSequence, List<Entry> entries, Batch batch) {
      if (!validSequence(lastSequence) || entries == null || entries.size() > MAX_ENTRIES) {
        throw new IllegalArgumentException("invalid deletion catalog");
      }
      List<Entry> sorted = new ArrayList<>(entries);
      // Sorting by profile id produces the strictly ascending order that decode demands, so encode
      // output always decodes.
      sorted.sort((left, right) -> left.profileId.compareTo(right.profileId));
      Set<String> profileIds = new HashSet<>();
      long maxEntrySequence = 0L;
      for (Entry entry : sorted) {
        // Sorting places a repeated id next to its twin, and the set rejects the second
        // occurrence.
        if (entry == null || !profileIds.add(entry.profileId)) {
          throw new IllegalArgumentException("duplicate deletion entry");
        }
        maxEntrySequence = Math.max(maxEntrySequence, entry.sequence);
      }
      // For example, entries stamped 5 and 7 under a lastSequence of 6 are rejected.
      if (maxEntrySequence > lastSequence) {
        throw new IllegalArgumentException("sequence rollback");
      }
      this.lastSequence = lastSequence;
      this.entries = Collections.unmodifiableList(sorted);
      // The batch may be null, and its ids are not checked against the entries.
      this.batch = batch;
    }

    /**
     * Starting point with no entries, no batch and a lastSequence of 0, so the first nextSequence
     * call returns 1.
     */
    static Catalog empty() {
      return new Catalog(0L, Collections.emptyList(), null);
    }
  }

  private ProfileDeletionJournalPolicy() {}

  static String encode(Catalog catalog) throws JSONException {
    if (catalog == null) {
      throw new IllegalArgumentException("catalog");
    }
    JSONObject root = new JSONObject();
    root.put("format_version", FORMAT_VERSION);
    root.put("last_sequence", catalog.lastSequence);
    JSONArray entries = new JSONArray();
    for (Entry entry : catalog.entries) {
      JSONObject item = new JSONObject();
      item.put("profile_id", entry.profileId);
      item.put("intent_id", entry.intentId);
      item.put("sequence", entry.sequence);
      item.put("phase", entry.phase.name());
      entries.put(item);
    }
    root.put("entries", entries);
    if (catalog.batch == null) {
      // Writes an explicit JSON null because decode requires all four keys to be present.
      root.put("batch", JSONObject.NULL);
    } else {
      JSONObject batch = new JSONObject();
      batch.put("batch_id", catalog.batch.batchId);
      JSONArray profileIds = new JSONArray();
      for (String profileId : catalog.batch.profileIds) {
        profileIds.put(profileId);
      }
      batch.put("profile_ids", profileIds);
      root.put("batch", batch);
    }
    return root.toString();
  }

  static Catalog decode(String plaintext) throws JSONException {
    if (plaintext == null || plaintext.isEmpty()) {
      throw invalid("catalog required");
    }
    JSONObject root = new JSONObject(plaintext);
    // Rejects any root object that does not have exactly these four keys.
    requireExact(root, "format_version", "last_sequence", "entries", "batch");
    // strictLong accepts only integral values, so a version written as 1.0 is rejected.
    if (strictLong(root.get("format_version")) != FORMAT_VERSION) {
      throw invalid("unsupported deletion catalog");
    }
    long lastSequence = strictLong(root.get("last_sequence"));
    if (!validSequence(lastSequence)) {
      throw invalid("invalid last_sequence");
    }
    Object rawEntries = root.get("entries");
    if (!(rawEntries instanceof JSONArray)) {
      throw invalid("entries array required");
    }
    JSONArray array = (JSONArray) rawEntries;
    if (array.length() > MAX_ENTRIES) {
      throw invalid("too many deletion entries");
    }
    List<Entry> entries = new ArrayList<>();
    String previous = null;
    for (int index = 0; index < array.length(); index++) {
      Object value = array.get(index);
      if (!(value instanceof JSONObject)) {
        throw invalid("entry object required");
      }
      JSONObject item = (JSONObject) value;
      requireExact(item, "profile_id", "intent_id", "sequence", "phase");
      String profileId = strictString(item.get("profile_id"));
      String intentId = strictString(item.get("intent_id"));
      long sequence = strictLong(item.get("sequence"));
      Phase phase;
      try {
        phase = Phase.valueOf(strictString(item.get("phase")));
      } catch (IllegalArgumentException error) {
        throw invalid("invalid deletion phase");
      }
      // Repeats the Entry constructor checks so failures raise JSONException, and also requires
      // strictly ascending profile ids, which rejects both reordering and duplicates.
      if (!validProfileId(profileId)
          || !validIntentId(intentId)
          || !validPositiveSequence(sequence)
          || sequence > lastSequence
          || previous != null && previous.compareTo(profileId) >= 0) {
        throw invalid("invalid deletion entry");
      }
      entries.add(new Entry(profileId, intentId, sequence, phase));
      previous = profileId;
    }
    Batch batch = decodeBatch(root.get("batch"));
    // Catalog re-validates the whole result, and its IllegalArgumentException is converted so
    // decode reports every rejection the same way.
    try {
      return new Catalog(lastSequence, entries, batch);
    } catch (IllegalArgumentException error) {
      throw invalid("invalid deletion catalog");
    }
  }

  static boolean validProfileId(String profileId) {
    return profileId != null && PROFILE_ID.matcher(profileId).matches();
  }

  static boolean validIntentId(String intentId) {
    // Batch ids are validated by this same rule: exactly 64 lowercase hex characters.
    return intentId != null && intentId.matches("[a-f0-9]{64}");
  }

  /**
   * After sorting, duplicates sit next to each other, so comparing each id with its predecessor
   * finds every repeat.
   */
  static List<String> canonicalProfileIds(List<String> profileIds) {
    if (profileIds == null || profileIds.size() > MAX_ENTRIES) {
      throw new IllegalArgumentException("profileIds");
    }
    List<String> sorted = new ArrayList<>(profileIds);
    Collections.sort(sorted);
    String previous = null;
    for (String profileId : sorted) {
      if (!validProfileId(profileId) || previous != null && previous.equals(profileId)) {
        throw new IllegalArgumentException("profileIds");
      }
      previous = profileId;
    }
    return sorted;
  }

  /**
   * For example, 41 becomes 42. Stamps stop at MAX_SAFE_INTEGER so they stay exact when a JSON
   * reader stores them as doubles.
   */
  static long nextSequence(long lastSequence) {
    if (!validSequence(lastSequence) || lastSequence == MAX_SAFE_INTEGER) {
      throw new IllegalStateException("deletion sequence exhausted");
    }
    return lastSequence + 1L;
  }

  private static Batch decodeBatch(Object value) throws JSONException {
    // A JSON null means no batch. A missing key never reaches this point, because requireExact
    // checks for it first.
    if (value == JSONObject.NULL) {
      return null;
    }
    if (!(value instanceof JSONObject)) {
      throw invalid("batch object required");
    }
    JSONObject batch = (JSONObject) value;
    requireExact(batch, "batch_id", "profile_ids");
    String batchId = strictString(batch.get("batch_id"));
    Object raw = batch.get("profile_ids");
    if (!(raw instanceof JSONArray)) {
      throw invalid("profile_ids array required");
    }
    JSONArray array = (JSONArray) raw;
    // An empty list is rejected here with a size error, before Batch would reject it.
    if (array.length() == 0 || array.length() > MAX_ENTRIES) {
      throw invalid("invalid batch size");
    }
    List<String> profileIds = new ArrayList<>();
    for (int index = 0; index < array.length(); index++) {
      profileIds.add(strictString(array.get(index)));
    }
    try {
      return new Batch(batchId, profileIds);
    } catch (IllegalArgumentException error) {
      throw invalid("invalid deletion batch");
    }
  }

  private static String strictString(Object value) throws JSONException {
    if (!(value instanceof String)) {
      throw invalid("string required");
    }
    return (String) value;
  }

  /**
   * Only the boxed integral types are accepted, so Double and other Number types fail even when
   * they hold whole values.
   */
  private static long strictLong(Object value) throws JSONException {
    if (!(value instanceof Byte)
        && !(value instanceof Short)
        && !(value instanceof Integer)
        && !(value instanceof Long)) {
      throw invalid("integer required");
    }
    return ((Number) value).longValue();
  }

  /**
   * Because the field count must equal the number of keys and every key must be present, the
   * object holds exactly these keys.
   */
  private static void requireExact(JSONObject value, String... keys) throws JSONException {
    if (value == null || value.length() != keys.length) {
      throw invalid("invalid shape");
    }
    for (String key : keys) {
      if (!value.has(key)) {
        throw invalid("missing field");
      }
    }
  }

  /**
   * Returns the exception instead of throwing it, so callers write "throw invalid(...)" and the
   * compiler can see that control ends there.
   */
  private static JSONException invalid(String message) {
    return new JSONException(message);
  }

  private static boolean validPositiveSequence(long sequence) {
    return sequence > 0L && sequence <= MAX_SAFE_INTEGER;
  }

  /**
   * Unlike validPositiveSequence, this range allows 0, which is the sequence of an empty catalog.
   */
  private static boolean validSequence(long sequence) {
    return sequence >= 0L && sequence <= MAX_SAFE_INTEGER;
  }
}
