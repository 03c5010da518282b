/*
 * Runs nm on a binary with --extern-only and sorts symbol names into two sets. A name after type T
 * counts as defined, a name after U as undefined, and other types are ignored. Repeated calls add
 * to the same sets.
 */
package unnamed;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

public final class SymbolTableReader extends AbstractCommandExecutor {
    public Set<String> undefinedSymbols = new HashSet<>();
    public Set<String> definedSymbols = new HashSet<>();

    public SymbolTableReader(final String binaryPath) {
        super("nm", new File(binaryPath));
    }

    public final void readSymbols(final String nmOptions) {
        final var nmOutput = execute("--extern-only " + nmOptions);

        final var tokenizer = new StringTokenizer(nmOutput);
        var lastTokenIsUndefined = false;
        var lastTokenIsDefined = false;
        // The flag set by a type letter claims the next token. For example, tokens 0000 T main U
        // printf put main into definedSymbols and printf into undefinedSymbols.
        while (tokenizer.hasMoreTokens()) {
            final var currentToken = tokenizer.nextToken();

            if (lastTokenIsUndefined) {
                undefinedSymbols.add(currentToken);
                lastTokenIsUndefined = false;
            }

            if (lastTokenIsDefined) {
                definedSymbols.add(currentToken);
                lastTokenIsDefined = false;
            }

            if (currentToken.equals("U")) {
                lastTokenIsUndefined = true;
            }

            if (currentToken.equals("T")) {
                lastTokenIsDefined = true;
            }
        }
    }
}
