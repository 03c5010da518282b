package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * Parse-tree node for rule index 87. It is not final, so subclasses may override these methods.
 */
public class CompoundStatementContext extends ParserRuleContext {

	public CompoundStatementContext(ParserRuleContext parent, int invokingStateNumber) {
		super(parent, invokingStateNumber);
	}

	@Override
	public int getRuleIndex() {
		// Index 87 must match this rule in the parser, or rule names in tree printouts go wrong.
		return 87;
	}

	@Override
	public void enterRule(ParseTreeListener listener) {
		// Method intentionally left empty.
	}

	@Override
	public void exitRule(ParseTreeListener listener) {
		// Method intentionally left empty.
	}

	@Override
	public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
		// A RuleVisitor gets its rule-specific callback. Any other visitor falls back to the
		// generic child walk.
		if (visitor instanceof RuleVisitor) {
			// Unchecked cast of the visitor; the result type is not checked here.
			return ((RuleVisitor<? extends T>) visitor).visitCompoundStatement(this);
		} else {
			return visitor.visitChildren(this);
		}
	}
}
