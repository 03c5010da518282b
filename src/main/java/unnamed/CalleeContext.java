/*
 * An ANTLR parse-tree node for rule 1, with listener hooks that do nothing and a visit that goes
 * to visitCallee when the visitor is a RuleVisitor.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public class CalleeContext extends ParserRuleContext
{
    public CalleeContext(ParserRuleContext parent, int invokingState)
    {
        super(parent, invokingState);
    }

    public int getRuleIndex()
    {
        return 1;
    }

    /**
     * Left empty, so a listener walking the tree gets no enter or exit event for this rule.
     */
    public void enterRule(ParseTreeListener listener)
    {
    }

    public void exitRule(ParseTreeListener listener)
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
            return (T) ((RuleVisitor<? extends T>) visitor).visitCallee(this);
        }
        else
        {
            return visitor.visitChildren(this);
        }
    }
}
