/*
 * ANTLR parse-tree node for the rule numbered 57, with empty listener hooks and visitor dispatch
 * to visitDeclarator.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public class DeclaratorContext extends ParserRuleContext {
   public DeclaratorContext(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
   }

   @Override
   public int getRuleIndex() {
      return 57;
   }

   @Override
   public void enterRule(ParseTreeListener listener) {
   }

   @Override
   public void exitRule(ParseTreeListener listener) {
   }

   @Override
   public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // A visitor that is not a RuleVisitor walks the children through its own visitChildren, and
      // the RuleVisitor result is cast to T unchecked.
      if (visitor instanceof RuleVisitor<?> ruleVisitor) {
         return (T)ruleVisitor.visitDeclarator(this);
      } else {
         return visitor.visitChildren(this);
      }
   }
}
