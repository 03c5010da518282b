package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * ANTLR parse-tree node for rule index 42. Listener hooks are empty, so tree walkers get no
 * callbacks for this rule.
 */
public class StructOrUnionSpecifierContext extends ParserRuleContext
{
    /**
     * Index 0 counts only children of this type, so tokens or other rules before it do not shift
     * it.
     */
    public final StructOrUnionContext getStructOrUnionContext()
    {
        // Returns the first StructOrUnionContext child, or null when there is none.
        return getRuleContext(StructOrUnionContext.class, 0);
    }

    public StructOrUnionSpecifierContext(ParserRuleContext parent, int invokingState)
    {
        super(parent, invokingState);
    }

    public int getRuleIndex()
    {
        // Must equal the index the parser gives this rule; a mismatch makes tree printing show the
        // wrong rule name.
        return 42;
    }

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
            return (T) ((RuleVisitor<? extends T>) visitor).visitStructOrUnionSpecifier(this);
        }
        else
        {
            return visitor.visitChildren(this);
        }
    }
}
