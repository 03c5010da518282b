/*
 * Parse-tree node for one grammar rule that routes a RuleVisitor to visitExclusiveOrExpression.
 * Any other visitor only walks the children.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class ExclusiveOrExpressionContext extends ParserRuleContext {
   public ExclusiveOrExpressionContext(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
   }

   @Override
   public final int getRuleIndex() {
      // ANTLR names the node by this index into the parser's rule names, as toStringTree does, so
      // this value decides the label the node prints with.
      return 22;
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
         return (T)ruleVisitor.visitExclusiveOrExpression(this);
      } else {
         return visitor.visitChildren(this);
      }
   }
}
