package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * ANTLR parse-tree node for rule index 99. Listener hooks are empty, so tree walkers get no
 * callbacks for this rule.
 */
public final class ReturnStatementContext extends ParserRuleContext
{
    public final ExpressionContext getExpressionContext()
    {
        // Returns the first ExpressionContext child, or null when there is none.
        return getRuleContext(ExpressionContext.class, 0);
    }

    public ReturnStatementContext(ParserRuleContext parent, int invokingState)
    {
        super(parent, invokingState);
    }

    public final int getRuleIndex()
    {
        // Must match the parser's index for rule 99; tree printing looks up the rule name by it.
        return 99;
    }

    /**
     * A ParseTreeWalker still calls enterEveryRule and exitEveryRule here and descends into the
     * expression child.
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
            // The cast to T is unchecked; a mismatched result type fails at the caller.
            return (T) ((RuleVisitor<? extends T>) visitor).visitReturnStatement(this);
        }
        else
        {
            return visitor.visitChildren(this);
        }
    }
}
