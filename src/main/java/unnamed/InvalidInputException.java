/*
 * Unchecked error for bad caller input, such as the null or empty path that parseCached rejects.
 */
package unnamed;

public final class InvalidInputException extends RuntimeException {

    public InvalidInputException(String message) {
        super(message);
    }
}
