/*
 * A parse-tree node for the rule at index 0 with empty listener hooks. A RuleVisitor visits it
 * through visitRoot, and other visitors go through its children.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class RootContext extends ParserRuleContext {
    public RootContext(ParserRuleContext parent, int invokingStates) {
        super(parent, invokingStates);
    }
    @Override public final int getRuleIndex() {
        return 0;
    }
    @Override public final void enterRule(ParseTreeListener listener)
    { }
    @Override public final void exitRule(ParseTreeListener listener)
    { }
    @Override
    public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
        // visitRoot yields some subtype of T, which is returned as T with no cast on the result.
        if (visitor instanceof RuleVisitor) return ((RuleVisitor<? extends T>)visitor).visitRoot(this);
        else return visitor.visitChildren(this);
    }
}
