package com.gardario.android.anywhere.agora;

/**
 * Join channel status enumerated constants
 */
public enum AGJoinStatus {

    JOIN_STATUS_INITIAL(0), // Initial state
    JOIN_STATUS_JOINING(1),
    JOIN_STATUS_SUCCESS(2);

    /**
     * Each constant's numeric code is fixed explicitly and does not depend on declaration order or
     * ordinal().
     */
    private final int status;

    AGJoinStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
