package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * Parse-tree node for rule index 26. Listener hooks do nothing, so only visitors see this node.
 */
public final class ConditionalExpressionContext extends ParserRuleContext {

	public ConditionalExpressionContext(ParserRuleContext parent, int invokingStateNumber) {
		super(parent, invokingStateNumber);
	}

	@Override
	public final int getRuleIndex() {
		// Index 26 must match this rule's index in the parser.
		return 26;
	}

	@Override
	public final void enterRule(ParseTreeListener listener) {
		// Method intentionally left empty.
	}

	@Override
	public final void exitRule(ParseTreeListener listener) {
		// Method intentionally left empty.
	}
	
	@Override
	public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
		// A RuleVisitor gets its rule-specific callback. Any other visitor falls back to the
		// generic child walk.
		if (visitor instanceof RuleVisitor) {
			// The visitor cast is unchecked.
			return ((RuleVisitor<? extends T>) visitor).visitConditionalExpression(this);
		} else {
			return visitor.visitChildren(this);
		}
	}
}
