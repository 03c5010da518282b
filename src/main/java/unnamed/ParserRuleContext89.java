/*
 * An ANTLR parse-tree node for rule index 89. Both listener hooks are empty, so tree walks skip
 * any callback here.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class ParserRuleContext89 extends ParserRuleContext {
    public ParserRuleContext89(ParserRuleContext parent, int invokingStates) {
        super(parent, invokingStates);
    }
    @Override public final int getRuleIndex() {
        return 89;
    }
    @Override public final void enterRule(ParseTreeListener listener)
    { }
    @Override public final void exitRule(ParseTreeListener listener)
    { }
    @Override
    public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
        // A RuleVisitor reaches visitRuleContext89. Other visitors just recurse into this node's
        // children.
        if (visitor instanceof RuleVisitor) return ((RuleVisitor<? extends T>)visitor).visitRuleContext89(this);
        else return visitor.visitChildren(this);
    }
}
