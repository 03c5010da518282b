/*
 * Parse-tree node for one grammar rule that sends a RuleVisitor to visitInitializer and otherwise
 * visits its children.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class InitializerContext extends ParserRuleContext {
   public InitializerContext(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
   }

   @Override
   public final int getRuleIndex() {
      // ANTLR finds the rule's name at this index, for example in toStringTree, so this value
      // fixes the node's label.
      return 75;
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
         // The cast to T is unchecked, so the caller must ask for the result type of this
         // RuleVisitor.
         return (T)ruleVisitor.visitInitializer(this);
      } else {
         return visitor.visitChildren(this);
      }
   }
}
