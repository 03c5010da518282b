/*
 * Wraps one SourceParser in a public final field set by the constructor.
 */
package unnamed;

public class ParserHolder {

    public final SourceParser parser;

    public ParserHolder(SourceParser parser) {
        this.parser = parser;
    }
}
