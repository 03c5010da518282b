/*
 * ANTLR parse-tree node for the rule numbered 37; it fires no listener callbacks and sends a
 * RuleVisitor to visitDeclarationSpecifier.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public class DeclarationSpecifierContext extends ParserRuleContext {
   public DeclarationSpecifierContext(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
   }

   @Override
   public int getRuleIndex() {
      return 37;
   }

   @Override
   public void enterRule(ParseTreeListener listener) {
   }

   @Override
   public void exitRule(ParseTreeListener listener) {
   }

   @Override
   public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // Pattern matching binds the visitor, and because RuleVisitor<?> returns an unknown type,
      // the result is cast to T unchecked.
      if (visitor instanceof RuleVisitor<?> ruleVisitor) {
         return (T)ruleVisitor.visitDeclarationSpecifier(this);
      } else {
         return visitor.visitChildren(this);
      }
   }
}
