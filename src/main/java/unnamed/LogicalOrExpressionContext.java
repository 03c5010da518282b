/*
 * Parse-tree node for one grammar rule that dispatches visitors to visitLogicalOrExpression. Its
 * listener hooks are empty, so a ParseTreeWalker calls only enterEveryRule and exitEveryRule for
 * it.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class LogicalOrExpressionContext extends ParserRuleContext {
   public LogicalOrExpressionContext(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
   }

   @Override
   public final int getRuleIndex() {
      // The parser's rule-name array is read at this index to name the node, for example when the
      // tree is printed.
      return 25;
   }

   @Override
   public final void enterRule(ParseTreeListener listener) {
   }

   @Override
   public final void exitRule(ParseTreeListener listener) {
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // A RuleVisitor gets visitLogicalOrExpression; anything else only visits the children, with no
      // node-specific result.
      if (visitor instanceof RuleVisitor<?> ruleVisitor) {
         // The cast is unchecked, so a caller whose T differs from the visitor's result type fails
         // only when the value is used.
         return (T)ruleVisitor.visitLogicalOrExpression(this);
      } else {
         return visitor.visitChildren(this);
      }
   }
}
