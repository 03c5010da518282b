/*
 * A parse-tree node for one grammar rule, known by a fixed rule index, which sends visitors to
 * visitTreeCode and gives listeners nothing to do.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class TreeCodeContext extends ParserRuleContext {
    public TreeCodeContext(ParserRuleContext parent, int invokingState) {
        super(parent, invokingState);
    }

    public final int getRuleIndex() {
        return 3;
    }

    /**
     * Both listener hooks are empty, so a listener walking the tree gets no callback when it
     * enters or leaves this node.
     */
    public final void enterRule(ParseTreeListener listener) {
    }

    public final void exitRule(ParseTreeListener onto) {
    }

    /**
     * Visitors that are not RuleVisitor fall back to visiting the children.
     */
    public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
        // A RuleVisitor's own result is cast to T; any other visitor gets whatever visitChildren
        // collects from the children.
        return (T) ((visitor instanceof RuleVisitor) ?
                ((RuleVisitor) visitor).visitTreeCode(this) :
                visitor.visitChildren(this));
    }
}
