/*
 * A parse-tree node for one grammar rule with a fixed rule index, which may hold a unary operator
 * child; it sends RuleVisitors to visitUnaryExpression.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public class UnaryExpressionContext extends ParserRuleContext{
    /**
     * Returns the first UnaryOperatorContext child, or null when this node has none, so callers
     * must check before use.
     */
    public final UnaryOperatorContext getUnaryOperatorContext(){
        // Index 0 counts only the children that are UnaryOperatorContext instances, so tokens and
        // other rule nodes before it are skipped.
        return getRuleContext(UnaryOperatorContext.class, 0);
    }

    public UnaryExpressionContext(ParserRuleContext parent, int invokingStates) {
        super(parent, invokingStates);
    }
    @Override public int getRuleIndex() {
        return 13;
    }
    /**
     * Entering and exiting are no-ops for listeners.
     */
    @Override public void enterRule(ParseTreeListener listener)
    { }
    @Override public void exitRule(ParseTreeListener listener)
    { }
    @Override
    public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
        // Visitors that are not RuleVisitors simply visit the children, operator included.
        if (visitor instanceof RuleVisitor) return ((RuleVisitor<? extends T>)visitor).visitUnaryExpression(this);
        else return visitor.visitChildren(this);
    }
}
