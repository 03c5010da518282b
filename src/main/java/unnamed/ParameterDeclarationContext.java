/*
 * A parse-tree node for the rule at index 69 whose accept hands a RuleVisitor its dedicated visit
 * method.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class ParameterDeclarationContext extends ParserRuleContext {

    public ParameterDeclarationContext(ParserRuleContext parent, int invokingState) {
        super(parent, invokingState);
    }

    @Override
    public final int getRuleIndex() {
        return 69;
    }

    /**
     * This hook is empty, so during a ParseTreeWalker walk listeners get only the generic enter
     * and exit callbacks here.
     */
    @Override
    public final void enterRule(ParseTreeListener listener) {
    }

    @Override
    public final void exitRule(ParseTreeListener listener) {
    }

    @SuppressWarnings("unchecked")
    @Override
    public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
        // The raw RuleVisitor check and cast accept a visitor of any type argument, and the result
        // is cast to T unchecked.
        if (visitor instanceof RuleVisitor) {
            return (T) ((RuleVisitor) visitor).visitParameterDeclaration(this);
        } else {
            return visitor.visitChildren(this);
        }
    }
}
