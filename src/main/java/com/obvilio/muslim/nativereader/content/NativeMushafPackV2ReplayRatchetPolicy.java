package com.obvilio.muslim.nativereader.content;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

final class NativeMushafPackV2ReplayRatchetPolicy {
    static final int FORMAT_VERSION = 1;
    static final String REASON_PREPARED = "REPLAY_RATCHET_PREPARED";
    static final String REASON_CHANGED_PLAN_REQUIRED =
            "REPLAY_RATCHET_CHANGED_PLAN_REQUIRED";
    static final String REASON_TRANSACTION_INVALID =
            "REPLAY_RATCHET_TRANSACTION_INVALID";

    private static final byte[] TRANSACTION_DOMAIN =
            "WAQTUNA-MUSHAF-V2-REPLAY-RATCHET-TX\u0000"
                    .getBytes(StandardCharsets.US_ASCII);
    private static final Pattern SHA256 = Pattern.compile("^[a-f0-9]{64}$");
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private NativeMushafPackV2ReplayRatchetPolicy() {
    }

    static Preparation prepare(
            NativeMushafPackV2ReplayState.Snapshot expected,
            NativeMushafPackV2ReplayState.Candidate candidate
    ) {
        NativeMushafPackV2ReplayState.CommitPlan plan =
                NativeMushafPackV2ReplayState.plan(expected, candidate);
        if (!plan.isAllowed()) {
            return Preparation.rejected(
                    plan.getDecision().getPrimaryReason()
            );
        }
        if (!plan.isChanged() || plan.getSnapshot() == null) {
            return Preparation.rejected(
                    REASON_CHANGED_PLAN_REQUIRED
            );
        }
        NativeMushafPackV2ReplayState.Snapshot target =
                plan.getSnapshot();
        if (!validTransition(expected, target)) {
            return Preparation.rejected(REASON_TRANSACTION_INVALID);
        }
        return Preparation.prepared(new Transaction(
                expected,
                target,
                transactionDigest(expected, target)
        ));
    }

    static Decision reconcile(
            Transaction transaction,
            Observation observation
    ) {
        if (!validTransaction(transaction)
                || observation == null
                || !observation.keyInventoryValid
                || observation.pendingState == null
                || observation.pendingState == PendingState.MISMATCH) {
            return Decision.failClosed();
        }
        List<Long> keys = normalizedKeys(observation.keyGenerations);
        if (keys == null) {
            return Decision.failClosed();
        }
        if (observation.storedSnapshot != null
                && !NativeMushafPackV2ReplayState.validSnapshot(
                observation.storedSnapshot
        )) {
            return Decision.failClosed();
        }
        NativeMushafPackV2ReplayState.Snapshot expected =
                transaction.expected;
        NativeMushafPackV2ReplayState.Snapshot target =
                transaction.target;
        long expectedGeneration = expected.getStoreGeneration();
        long targetGeneration = target.getStoreGeneration();
        boolean storedIsExpected = expectedGeneration == 0L
                ? observation.storedSnapshot == null
                : sameSnapshot(expected, observation.storedSnapshot);
        boolean storedIsTarget =
                sameSnapshot(target, observation.storedSnapshot);
        List<Long> expectedKeys = expectedGeneration == 0L
                ? Collections.emptyList()
                : singleton(expectedGeneration);
        List<Long> overlapKeys = new ArrayList<>();
        if (expectedGeneration > 0L) {
            overlapKeys.add(expectedGeneration);
        }
        overlapKeys.add(targetGeneration);
        Collections.sort(overlapKeys);
        List<Long> targetKeys = singleton(targetGeneration);

        if (observation.pendingState == PendingState.ABSENT) {
            if (storedIsExpected && keys.equals(expectedKeys)) {
                return Decision.of(
                        Action.PREDECESSOR_STABLE_NOT_STARTED
                );
            }
            if (storedIsTarget && keys.equals(targetKeys)) {
                return Decision.of(
                        Action.TARGET_STABLE_NOT_ACTIVATED
                );
            }
            return Decision.failClosed();
        }
        if (storedIsExpected && keys.equals(expectedKeys)) {
            return Decision.of(Action.CREATE_TARGET_KEY);
        }
        if (storedIsExpected && keys.equals(overlapKeys)) {
            return Decision.of(Action.WRITE_TARGET_SNAPSHOT);
        }
        if (expectedGeneration > 0L
                && storedIsTarget
                && keys.equals(overlapKeys)) {
            return Decision.of(Action.RETIRE_PREDECESSOR_KEY);
        }
        if (storedIsTarget && keys.equals(targetKeys)) {
            return Decision.of(Action.CLEAR_PENDING);
        }
        return Decision.failClosed();
    }

    private static boolean validTransaction(Transaction transaction) {
        return transaction != null
                && validTransition(
                        transaction.expected,
                        transaction.target
                )
                && SHA256.matcher(nullToEmpty(
                        transaction.transactionDigest
                )).matches()
                && constantTimeHexEquals(
                        transactionDigest(
                                transaction.expected,
                                transaction.target
                        ),
                        transaction.transactionDigest
                );
    }

    private static boolean validTransition(
            NativeMushafPackV2ReplayState.Snapshot expected,
            NativeMushafPackV2ReplayState.Snapshot target
    ) {
        return NativeMushafPackV2ReplayState.validSnapshot(expected)
                && NativeMushafPackV2ReplayState.validSnapshot(target)
                && expected.getScope().equals(target.getScope())
                && expected.getStoreGeneration()
                        < 9007199254740991L
                && target.getStoreGeneration()
                        == expected.getStoreGeneration() + 1L;
    }

    private static boolean sameSnapshot(
            NativeMushafPackV2ReplayState.Snapshot left,
            NativeMushafPackV2ReplayState.Snapshot right
    ) {
        return left != null
                && right != null
                && left.getScope().equals(right.getScope())
                && left.getStoreGeneration()
                        == right.getStoreGeneration()
                && constantTimeHexEquals(
                        left.getSnapshotToken(),
                        right.getSnapshotToken()
                );
    }

    private static List<Long> normalizedKeys(List<Long> input) {
        if (input == null) {
            return null;
        }
        ArrayList<Long> copy = new ArrayList<>(input.size());
        for (Long value : input) {
            if (value == null
                    || value < 1L
                    || value > 9007199254740991L
                    || copy.contains(value)) {
                return null;
            }
            copy.add(value);
        }
        Collections.sort(copy);
        return copy;
    }

    private static List<Long> singleton(long value) {
        return Collections.singletonList(value);
    }

    private static String transactionDigest(
            NativeMushafPackV2ReplayState.Snapshot expected,
            NativeMushafPackV2ReplayState.Snapshot target
    ) {
        byte[] scope = utf8(expected.getScope().getScopeDigest());
        byte[] expectedToken = utf8(expected.getSnapshotToken());
        byte[] targetToken = utf8(target.getSnapshotToken());
        int size = checkedAdd(TRANSACTION_DOMAIN.length, 4);
        size = checkedAdd(size, framedSize(scope));
        size = checkedAdd(size, 8);
        size = checkedAdd(size, framedSize(expectedToken));
        size = checkedAdd(size, 8);
        size = checkedAdd(size, framedSize(targetToken));
        ByteBuffer payload = ByteBuffer.allocate(size);
        payload.put(TRANSACTION_DOMAIN);
        payload.putInt(FORMAT_VERSION);
        putFramed(payload, scope);
        payload.putLong(expected.getStoreGeneration());
        putFramed(payload, expectedToken);
        payload.putLong(target.getStoreGeneration());
        putFramed(payload, targetToken);
        return sha256(payload.array());
    }

    private static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    private static int framedSize(byte[] value) {
        return checkedAdd(4, value.length);
    }

    private static void putFramed(ByteBuffer payload, byte[] value) {
        payload.putInt(value.length);
        payload.put(value);
    }

    private static int checkedAdd(int left, int right) {
        if (left < 0
                || right < 0
                || left > Integer.MAX_VALUE - right) {
            throw new IllegalArgumentException(
                    "transaction size"
            );
        }
        return left + right;
    }

    private static String sha256(byte[] payload) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(payload);
            char[] value = new char[digest.length * 2];
            for (int index = 0; index < digest.length; index++) {
                int item = digest[index] & 0xff;
                value[index * 2] = HEX[item >>> 4];
                value[index * 2 + 1] = HEX[item & 0x0f];
            }
            return new String(value);
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException(
                    "SHA-256 unavailable",
                    error
            );
        }
    }

    private static boolean constantTimeHexEquals(
            String left,
            String right
    ) {
        if (!SHA256.matcher(nullToEmpty(left)).matches()
                || !SHA256.matcher(nullToEmpty(right)).matches()) {
            return false;
        }
        return MessageDigest.isEqual(
                decodeHex(left),
                decodeHex(right)
        );
    }

    private static byte[] decodeHex(String value) {
        byte[] result = new byte[value.length() / 2];
        for (int index = 0; index < result.length; index++) {
            result[index] = (byte) (
                    (Character.digit(
                            value.charAt(index * 2),
                            16
                    ) << 4)
                            | Character.digit(
                                    value.charAt(index * 2 + 1),
                                    16
                            )
            );
        }
        return result;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    static final class Transaction {
        private final NativeMushafPackV2ReplayState.Snapshot expected;
        private final NativeMushafPackV2ReplayState.Snapshot target;
        private final String transactionDigest;

        private Transaction(
                NativeMushafPackV2ReplayState.Snapshot expected,
                NativeMushafPackV2ReplayState.Snapshot target,
                String transactionDigest
        ) {
            this.expected = expected;
            this.target = target;
            this.transactionDigest = transactionDigest;
        }

        NativeMushafPackV2ReplayState.Snapshot getExpected() {
            return expected;
        }

        NativeMushafPackV2ReplayState.Snapshot getTarget() {
            return target;
        }

        String getTransactionDigest() {
            return transactionDigest;
        }
    }

    static final class Preparation {
        private final Transaction transaction;
        private final String reason;

        private Preparation(
                Transaction transaction,
                String reason
        ) {
            this.transaction = transaction;
            this.reason = reason;
        }

        private static Preparation prepared(
                Transaction transaction
        ) {
            return new Preparation(
                    transaction,
                    REASON_PREPARED
            );
        }

        private static Preparation rejected(String reason) {
            return new Preparation(null, reason);
        }

        boolean isPrepared() {
            return transaction != null;
        }

        Transaction getTransaction() {
            return transaction;
        }

        String getReason() {
            return reason;
        }
    }

    enum PendingState {
        ABSENT,
        EXACT,
        MISMATCH
    }

    static final class Observation {
        private final NativeMushafPackV2ReplayState.Snapshot storedSnapshot;
        private final List<Long> keyGenerations;
        private final boolean keyInventoryValid;
        private final PendingState pendingState;

        Observation(
                NativeMushafPackV2ReplayState.Snapshot storedSnapshot,
                List<Long> keyGenerations,
                boolean keyInventoryValid,
                PendingState pendingState
        ) {
            this.storedSnapshot = storedSnapshot;
            this.keyGenerations = keyGenerations == null
                    ? null
                    : Collections.unmodifiableList(
                            new ArrayList<>(keyGenerations)
                    );
            this.keyInventoryValid = keyInventoryValid;
            this.pendingState = pendingState;
        }

        NativeMushafPackV2ReplayState.Snapshot getStoredSnapshot() {
            return storedSnapshot;
        }

        List<Long> getKeyGenerations() {
            return keyGenerations;
        }

        boolean isKeyInventoryValid() {
            return keyInventoryValid;
        }

        PendingState getPendingState() {
            return pendingState;
        }
    }

    static final class Decision {
        private final Action action;

        private Decision(Action action) {
            this.action = action;
        }

        private static Decision of(Action action) {
            return new Decision(action);
        }

        private static Decision failClosed() {
            return of(Action.FAIL_CLOSED);
        }

        Action getAction() {
            return action;
        }

        boolean isFailClosed() {
            return action == Action.FAIL_CLOSED;
        }
    }

    enum Action {
        PREDECESSOR_STABLE_NOT_STARTED,
        CREATE_TARGET_KEY,
        WRITE_TARGET_SNAPSHOT,
        RETIRE_PREDECESSOR_KEY,
        CLEAR_PENDING,
        TARGET_STABLE_NOT_ACTIVATED,
        FAIL_CLOSED
    }
}
