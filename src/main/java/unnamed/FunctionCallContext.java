/*
 * Parse-tree node for one grammar rule that routes a RuleVisitor to visitFunctionCall and
 * otherwise visits its children.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class FunctionCallContext extends ParserRuleContext {
   public FunctionCallContext(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
   }

   @Override
   public final int getRuleIndex() {
      // ANTLR looks up the rule name at this index, for example when printing the tree, so the
      // node's label depends on it.
      return 10;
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
         // The cast to T is unchecked, so the caller must ask for the result type this RuleVisitor
         // produces.
         return (T)ruleVisitor.visitFunctionCall(this);
      } else {
         return visitor.visitChildren(this);
      }
   }
}
