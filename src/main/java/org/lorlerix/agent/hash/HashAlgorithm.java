/*
 * The digests the hash code uses, each with the name MessageDigest knows it by.
 */
package org.lorlerix.agent.hash;

public enum HashAlgorithm {

    SHA1("SHA-1"),
    MD5("MD5");

    private final String algorithm;

    HashAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }
}
