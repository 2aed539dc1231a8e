/*
 * Hashes a string with SHA-256 and hex-encodes the digest through one static helper; the private
 * constructor keeps the class from being instantiated.
 */
package com.e1c.chassis.app.jmx.security.internal;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

final class Hashing {
    private Hashing() {
    }

    /**
     * @return SHA-256 of the UTF-8 bytes of the value, as lower-case hex.
     */
    static String sha256(String value) {
        try {
            // A null value fails with NullPointerException at getBytes.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so this branch is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }
}
