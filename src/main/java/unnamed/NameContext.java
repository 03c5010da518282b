/*
 * A parse-tree node for the rule at index 9. A RuleVisitor handles it through visitName, other
 * visitors descend into its children, and listeners get no rule-specific callbacks.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public class NameContext extends ParserRuleContext {
   public NameContext(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
   }

   @Override
   public int getRuleIndex() {
      return 9;
   }

   /**
    * This hook is empty, so a ParseTreeWalker gives listeners only the generic enterEveryRule call
    * for this node.
    */
   @Override
   public void enterRule(ParseTreeListener listener) {
   }

   @Override
   public void exitRule(ParseTreeListener listener) {
   }

   @Override
   public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      if (visitor instanceof RuleVisitor<?> ruleVisitor) {
         return (T)ruleVisitor.visitName(this);
      } else {
         return visitor.visitChildren(this);
      }
   }
}
