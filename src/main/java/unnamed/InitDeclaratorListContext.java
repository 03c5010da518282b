/*
 * Parse-tree node for one grammar rule that routes a RuleVisitor to visitInitDeclaratorList. Its
 * methods are not final, so a subclass can override the dispatch.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public class InitDeclaratorListContext extends ParserRuleContext {
    public InitDeclaratorListContext(ParserRuleContext parent, int invokingState) {
        super(parent, invokingState);
    }

    public int getRuleIndex() {
        // The printed name of this node is read from the parser's rule names at this index.
        return 38;
    }

    public void enterRule(ParseTreeListener listener) {
    }

    public void exitRule(ParseTreeListener listener) {
    }

    /**
     * Visitors that are not RuleVisitor fall back to visiting the children.
     */
    public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
        // Going through the raw type, both results are cast to T unchecked, so the caller's T must
        // fit what this visitor returns.
        return (T) ((visitor instanceof RuleVisitor) ?
                ((RuleVisitor) visitor).visitInitDeclaratorList(this) :
                visitor.visitChildren(this));
    }
}
