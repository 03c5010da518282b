package lorlerix.analysis.utils;

/**
 * Codes of the reachability analysis messages; each prints as its name.
 */
public enum MessageCode {
    EUA010, EUA030, EUA040, EUA110, EUA115, EUA120, EUA140, EUA147, EUA170,
    EUA250, EUA255, EUA270, EUA275, EUA280, EUA530, EUA540, EUA560
}
