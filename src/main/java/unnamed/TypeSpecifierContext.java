/*
 * A parse-tree node for one grammar rule with a fixed rule index; unlike its sibling nodes, the
 * class and its methods are not final, so a subclass may change the dispatch.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public class TypeSpecifierContext
extends ParserRuleContext {
    public TypeSpecifierContext(ParserRuleContext parent, int invokingState) {
        super(parent, invokingState);
    }

    @Override
    public int getRuleIndex() {
        return 41;
    }

    /**
     * Listeners get no callback on entering or exiting this node.
     */
    @Override
    public void enterRule(ParseTreeListener listener) {
    }

    @Override
    public void exitRule(ParseTreeListener listener) {
    }

    @Override
    public <T> T accept(ParseTreeVisitor<? extends T> parseTreeVisitor) {
        // The instance stays null unless the visitor is a RuleVisitor, which then gets
        // visitTypeSpecifier; others fall through to the children.
        RuleVisitor instance = parseTreeVisitor instanceof RuleVisitor ? (RuleVisitor)parseTreeVisitor : null;
        if (instance != null) {
            return (T) instance.visitTypeSpecifier(this);
        }
        return parseTreeVisitor.visitChildren(this);
    }
}
