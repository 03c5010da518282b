/*
 * A parse-tree node for the rule at index 68, with no listener hooks of its own and visitor
 * dispatch to visitParameterList.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class ParameterListContext
extends ParserRuleContext {
    public ParameterListContext(ParserRuleContext parent, int invokingState) {
        super(parent, invokingState);
    }

    @Override
    public final int getRuleIndex() {
        return 68;
    }

    @Override
    public final void enterRule(ParseTreeListener listener) {
    }

    @Override
    public final void exitRule(ParseTreeListener listener) {
    }

    @Override
    public final <T> T accept(ParseTreeVisitor<? extends T> parseTreeVisitor) {
        // Null stands for a visitor that is not a RuleVisitor. That visitor falls through to
        // visitChildren, whose default in AbstractParseTreeVisitor visits the children and returns
        // the last child's result.
        RuleVisitor instance = parseTreeVisitor instanceof RuleVisitor ? (RuleVisitor)parseTreeVisitor : null;
        if (instance != null) {
            return (T) instance.visitParameterList(this);
        }
        return parseTreeVisitor.visitChildren(this);
    }
}
