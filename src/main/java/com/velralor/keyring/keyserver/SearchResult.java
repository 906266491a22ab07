/*
 * A mutable holder of key details: algorithm, long key id, key size, user ids and a revocation
 * flag. The accessors are package-private, so only this package fills and reads it. Unset fields
 * stay null, 0 or false, and setUserids keeps the given list reference, which getUserids returns
 * as is.
 */
package com.velralor.keyring.keyserver;

import java.util.List;

public class SearchResult {
    private String algorithm;
    private String longKeyId;
    private int keysize;
    private List<String> userids;
    private boolean revoked;

    SearchResult() {
    }

    int getKeysize() {
        return keysize;
    }

    void setKeysize(int keysize) {
        this.keysize = keysize;
    }

    String getAlgorithm() {
        return algorithm;
    }

    void setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    String getLongKeyId() {
        return longKeyId;
    }

    void setLongKeyId(String longKeyId) {
        this.longKeyId = longKeyId;
    }

    boolean isRevoked() {
        return revoked;
    }

    void setRevoked(boolean revoked) {
        this.revoked = revoked;
    }

    List<String> getUserids() {
        return userids;
    }

    void setUserids(List<String> userids) {
        this.userids = userids;
    }
}
