/*
 * A parse-tree node for one grammar rule with a fixed rule index; it sends RuleVisitors to
 * visitUnaryOperator and gives listeners nothing.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public class UnaryOperatorContext extends ParserRuleContext{
    public UnaryOperatorContext(ParserRuleContext parent, int invokingStates) {
        super(parent, invokingStates);
    }
    @Override public int getRuleIndex() {
        return 14;
    }
    /**
     * Both listener hooks are empty, so walking listeners skip this node.
     */
    @Override public void enterRule(ParseTreeListener listener)
    { }
    @Override public void exitRule(ParseTreeListener listener)
    { }
    @Override
    public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
        // Any other visitor continues into the children instead.
        if (visitor instanceof RuleVisitor) return ((RuleVisitor<? extends T>)visitor).visitUnaryOperator(this);
        else return visitor.visitChildren(this);
    }
}
