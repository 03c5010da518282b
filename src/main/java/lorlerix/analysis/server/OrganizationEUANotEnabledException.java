/*
 * Checked exception that the batch checker throws, through SneakyThrows, for the server's
 * not-enabled error.
 */
package lorlerix.analysis.server;

public class OrganizationEUANotEnabledException extends Exception
{
    private static final long serialVersionUID = -5826381346892374641L;

}
