/*
 * A parse-tree node for one grammar rule that reports a fixed rule index, has no listener
 * callbacks of its own, and sends a RuleVisitor to its dedicated visit method.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class MultiplicativeExpressionContext extends ParserRuleContext {
   public MultiplicativeExpressionContext(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
   }

   @Override
   public final int getRuleIndex() {
      // ANTLR looks this index up in the parser's rule names, for example when printing the tree
      // with toStringTree.
      return 16;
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
         return (T)ruleVisitor.visitMultiplicativeExpression(this);
      } else {
         return visitor.visitChildren(this);
      }
   }
}
