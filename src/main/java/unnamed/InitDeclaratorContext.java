/*
 * Parse-tree node for one grammar rule that dispatches a RuleVisitor to visitInitDeclarator.
 * Listener walks fire only the generic per-rule callbacks for it.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class InitDeclaratorContext extends ParserRuleContext {
    public InitDeclaratorContext(ParserRuleContext parent, int invokingState) {
        super(parent, invokingState);
    }

    public final int getRuleIndex() {
        // This value is the index ANTLR uses to find the rule's name when labelling the node in a
        // printed tree.
        return 39;
    }

    public final void enterRule(ParseTreeListener listener) {
    }

    public final void exitRule(ParseTreeListener out) {
    }

    /**
     * Visitors that are not RuleVisitor fall back to visiting the children.
     */
    public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
        // The raw cast means the visitor's result type is not checked against T, so the caller
        // must request the type that RuleVisitor returns.
        return (T) ((visitor instanceof RuleVisitor) ?
                ((RuleVisitor) visitor).visitInitDeclarator(this) :
                visitor.visitChildren(this));
    }
}
