/*
 * Parse-tree node for one grammar rule that routes a RuleVisitor to visitLogicalAndExpression and
 * otherwise visits its children.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class LogicalAndExpressionContext extends ParserRuleContext {
   public LogicalAndExpressionContext(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
   }

   @Override
   public final int getRuleIndex() {
      // ANTLR labels the node with the rule name at this index in the parser's rule names, as seen
      // in toStringTree.
      return 24;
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
         // The cast to T is unchecked, so the caller must expect the result type that this
         // RuleVisitor produces.
         return (T)ruleVisitor.visitLogicalAndExpression(this);
      } else {
         return visitor.visitChildren(this);
      }
   }
}
