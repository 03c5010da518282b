/*
 * ANTLR parse-tree node for the rule numbered 36;
 * DeclarationContext.getDeclarationSpecifiersContext returns its first child of this class, and a
 * RuleVisitor is sent to visitDeclarationSpecifiers.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * Not final; a DeclarationSpecifiersContext getter on another context also returns instances of its subclasses.
 */
public class DeclarationSpecifiersContext extends ParserRuleContext {
   public DeclarationSpecifiersContext(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
   }

   @Override
   public int getRuleIndex() {
      // ANTLR uses this index to look up the rule's name in the parser's rule-name array, for
      // example in toStringTree.
      return 36;
   }

   @Override
   public void enterRule(ParseTreeListener listener) {
   }

   @Override
   public void exitRule(ParseTreeListener listener) {
   }

   @Override
   public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      if (visitor instanceof RuleVisitor<?> ruleVisitor) {
         return (T)ruleVisitor.visitDeclarationSpecifiers(this);
      } else {
         return visitor.visitChildren(this);
      }
   }
}
