/*
 * An ANTLR parse-tree node for rule 11 that hands a RuleVisitor its visitArgumentList callback and
 * lets any other visitor walk the children.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public class ArgumentListContext extends ParserRuleContext {
   public ArgumentListContext(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
   }

   @Override
   public int getRuleIndex() {
      return 11;
   }

   @Override
   public void enterRule(ParseTreeListener listener) {
   }

   @Override
   public void exitRule(ParseTreeListener listener) {
   }

   @Override
   public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // The pattern binds ruleVisitor, and the cast to T is unchecked, resting on the visitor's
      // declared result type.
      if (visitor instanceof RuleVisitor<?> ruleVisitor) {
         return (T)ruleVisitor.visitArgumentList(this);
      } else {
         return visitor.visitChildren(this);
      }
   }
}
