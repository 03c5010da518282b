/*
 * ANTLR parse-tree node for the rule numbered 58; it is final, fires no listener callbacks and
 * dispatches visitors through accept.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class DirectDeclaratorContext extends ParserRuleContext {
   public DirectDeclaratorContext(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
   }

   public final int getRuleIndex() {
      return 58;
   }

   public final void enterRule(ParseTreeListener listener) {
   }

   public final void exitRule(ParseTreeListener listener) {
   }

   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // A RuleVisitor, cast raw, gets visitDirectDeclarator, and any other visitor visits the
      // children; either result is cast to T unchecked.
      return (T) ((visitor instanceof RuleVisitor) ? ((RuleVisitor) visitor).visitDirectDeclarator(this) : visitor.visitChildren(this));
   }
}
