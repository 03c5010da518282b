/*
 * Parse-tree node for one grammar rule whose visitor dispatch sends a RuleVisitor to
 * visitEqualityExpression; listeners get no rule-specific enter or exit callback from it.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class EqualityExpressionContext extends ParserRuleContext {
   public EqualityExpressionContext(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
   }

   @Override
   public final int getRuleIndex() {
      return 20;
   }

   @Override
   public final void enterRule(ParseTreeListener listener) {
   }

   @Override
   public final void exitRule(ParseTreeListener listener) {
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      if (visitor instanceof RuleVisitor<?> ruleVisitor) {
         // The cast to T is unchecked, so the caller's T must match what this RuleVisitor returns,
         // or the failure shows up where the result is used.
         return (T)ruleVisitor.visitEqualityExpression(this);
      } else {
         return visitor.visitChildren(this);
      }
   }
}
