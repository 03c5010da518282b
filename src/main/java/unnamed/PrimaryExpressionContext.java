/*
 * A parse-tree node for the rule at index 2. Listeners get no rule-specific callbacks, and a
 * RuleVisitor is sent to visitPrimaryExpression.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class PrimaryExpressionContext extends ParserRuleContext
{
    public PrimaryExpressionContext(ParserRuleContext parent, int invokingState)
    {
        super(parent, invokingState);
    }

    public final int getRuleIndex()
    {
        return 2;
    }

    /**
     * This hook is empty, as is exitRule, so a ParseTreeWalker still reaches enterEveryRule and
     * exitEveryRule but nothing specific to this rule.
     */
    public final void enterRule(ParseTreeListener listener)
    {
    }

    public final void exitRule(ParseTreeListener listener)
    {
    }

    /**
     * A RuleVisitor gets its dedicated visit method. Any other visitor just descends into the
     * children.
     */
    public <T> T accept(ParseTreeVisitor<? extends T> visitor)
    {
        if (visitor instanceof RuleVisitor)
        {
            // The result is cast unchecked from the visitor's subtype of T back to T.
            return (T) ((RuleVisitor<? extends T>) visitor).visitPrimaryExpression(this);
        }
        else
        {
            return visitor.visitChildren(this);
        }
    }
}
