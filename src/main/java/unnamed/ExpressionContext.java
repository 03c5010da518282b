/*
 * Parse-tree node for one grammar rule that routes a RuleVisitor to visitExpression. The class and
 * its methods are not final, so a subclass may change the dispatch.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public class ExpressionContext extends ParserRuleContext{
    public ExpressionContext(ParserRuleContext parent, int invokingStates) {
        super(parent, invokingStates);
    }
    @Override public int getRuleIndex() {
        return 29;
    }
    @Override public void enterRule(ParseTreeListener listener)
    { }
    @Override public void exitRule(ParseTreeListener listener)
    { }
    @Override
    public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
        // The raw instanceof test is followed by a cast to RuleVisitor<? extends T>, so nothing
        // checks that the visitor's result type matches the caller's T.
        if (visitor instanceof RuleVisitor) return ((RuleVisitor<? extends T>)visitor).visitExpression(this);
        else return visitor.visitChildren(this);
    }
}
