/*
 * Parse-tree node for grammar rule 92, a switch statement; a RuleVisitor gets
 * visitSwitchStatement, any other visitor descends into its children, and listeners get no
 * callbacks.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class SwitchStatementContext extends ParserRuleContext {
    public SwitchStatementContext(ParserRuleContext parent, int invokingStates) {
        super(parent, invokingStates);
    }
    @Override public final int getRuleIndex() {
        return 92;
    }
    /**
     * Empty, so a ParseTreeWalker passing this node calls nothing on the listener.
     */
    @Override public final void enterRule(ParseTreeListener listener)
    { }
    @Override public final void exitRule(ParseTreeListener listener)
    { }
    @Override
    public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
        if (visitor instanceof RuleVisitor) return ((RuleVisitor<? extends T>)visitor).visitSwitchStatement(this);
        else return visitor.visitChildren(this);
    }
}
