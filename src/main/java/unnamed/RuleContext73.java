/*
 * ANTLR parse-tree node for rule index 73. It ignores listeners and sends RuleVisitor instances to
 * visitRuleContext73.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class RuleContext73 extends ParserRuleContext {
   public RuleContext73(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
   }

   /**
    * The runtime uses this fixed index to tell this rule's nodes apart.
    */
   public final int getRuleIndex() {
      return 73;
   }

   /**
    * Both listener hooks are empty, so listeners get no events here.
    */
   public final void enterRule(ParseTreeListener listener) {
   }

   public final void exitRule(ParseTreeListener out) {
   }

   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // Any other visitor falls back to visitChildren.
      return (T) ((visitor instanceof RuleVisitor) ? ((RuleVisitor) visitor).visitRuleContext73(this) : visitor.visitChildren(this));
   }
}
