/*
 * ANTLR parse-tree node for rule index 30 that routes visitors through accept and ignores
 * listeners.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class Rule30Context extends ParserRuleContext {
   public Rule30Context(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
   }

   @Override
   public final int getRuleIndex() {
      return 30;
   }

   /**
    * Left empty, like exitRule, so a listener walk gets no enter or exit event for this node.
    */
   @Override
   public final void enterRule(ParseTreeListener listener) {
   }

   @Override
   public final void exitRule(ParseTreeListener listener) {
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // A RuleVisitor gets its rule-specific method; any other visitor just descends into this
      // node's children.
      if (visitor instanceof RuleVisitor<?> ruleVisitor) {
         return (T)ruleVisitor.visitRuleContext30(this);
      } else {
         return visitor.visitChildren(this);
      }
   }
}
