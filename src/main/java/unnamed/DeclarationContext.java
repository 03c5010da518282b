package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class DeclarationContext extends ParserRuleContext {
   /**
    * Returns the first DeclarationSpecifiersContext child, or null if absent; DeclarationSpecifiersContext is not final, so its
    * subclasses match too.
    */
   public final DeclarationSpecifiersContext getDeclarationSpecifiersContext() {
      return this.<DeclarationSpecifiersContext>getRuleContext(DeclarationSpecifiersContext.class, 0);
   }

   public DeclarationContext(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
   }

   @Override
   public final int getRuleIndex() {
      // Index 35 must match this rule in the parser.
      return 35;
   }

   @Override
   public final void enterRule(ParseTreeListener listener) {
   }

   @Override
   public final void exitRule(ParseTreeListener listener) {
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // A RuleVisitor gets visitDeclaration; other visitors only visit the children.
      if (visitor instanceof RuleVisitor<?> ruleVisitor) {
         // The cast to T is unchecked; ruleVisitor is matched with a wildcard, so its result type
         // is not known here.
         return (T)ruleVisitor.visitDeclaration(this);
      } else {
         return visitor.visitChildren(this);
      }
   }
}
