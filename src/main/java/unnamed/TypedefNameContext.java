/*
 * A parse-tree node for one grammar rule with a fixed rule index; visitors that are RuleVisitors
 * get visitTypedefName, and listeners are ignored.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class TypedefNameContext extends ParserRuleContext {
   public TypedefNameContext(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
   }

   @Override
   public final int getRuleIndex() {
      return 74;
   }

   /**
    * Both listener hooks are empty, so this node raises no listener events.
    */
   @Override
   public final void enterRule(ParseTreeListener listener) {
   }

   @Override
   public final void exitRule(ParseTreeListener listener) {
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // The pattern binds the visitor as a RuleVisitor when it is one; its result is cast to T
      // without a check.
      if (visitor instanceof RuleVisitor<?> ruleVisitor) {
         return (T)ruleVisitor.visitTypedefName(this);
      } else {
         return visitor.visitChildren(this);
      }
   }
}
