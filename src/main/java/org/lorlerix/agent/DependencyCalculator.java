package org.lorlerix.agent;

import java.io.File;
import java.io.IOException;

import org.lorlerix.agent.hash.ChecksumUtils;
import org.lorlerix.agent.hash.HashAlgorithm;

public final class DependencyCalculator {

    private DependencyCalculator() {
    }

    public static String calculateSHA1(File file) throws IOException {
        return ChecksumUtils.calculateHash(file, HashAlgorithm.SHA1);
    }
}
