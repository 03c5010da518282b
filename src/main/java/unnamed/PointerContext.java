/*
 * A parse-tree node for the rule at index 65 whose accept sends a RuleVisitor to visitPointer and
 * any other visitor into its children.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class PointerContext extends ParserRuleContext {
   public PointerContext(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
   }

   @Override
   public final int getRuleIndex() {
      return 65;
   }

   /**
    * This hook is empty, as is exitRule below, so a ParseTreeWalker listener gets only the generic
    * every-rule calls for this node.
    */
   @Override
   public final void enterRule(ParseTreeListener listener) {
   }

   @Override
   public final void exitRule(ParseTreeListener listener) {
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      if (visitor instanceof RuleVisitor<?> ruleVisitor) {
         return (T)ruleVisitor.visitPointer(this);
      } else {
         return visitor.visitChildren(this);
      }
   }
}
