package com.velralor.keyring.crypto;

import com.velralor.keyring.KeyRingException;

import java.util.List;

/**
 * Indicates that one or more of the Key IDs encountered while processing an
 * <b>OpenPGP</b> object (i.e. message, key, etc.) were unknown.
 */
public class UnknownKeyException extends KeyRingException {
    
    /**
     * Stored as given and never copied, so getKeyIds returns the caller's own list, which may be
     * null.
     */
    private List<Long> keyIds;

    public UnknownKeyException(String msg, List<Long> keyIds) {
        super(msg);
        this.keyIds = keyIds;
    }

    /**
     * No message is provided.
     * 
     * @param keyIds identifiers of the unknown keys
     */
    public UnknownKeyException(List<Long> keyIds) {
        super();
        this.keyIds = keyIds;
    }

    /**
     * @return List of Key IDs which were unknown
     */
    public List<Long> getKeyIds() {
        return keyIds;
    }
}
