/*
 * Parse-tree node for one grammar rule whose visitor dispatch sends a RuleVisitor to
 * visitEnumSpecifier. Its listener hooks are empty, so a ParseTreeWalker fires only enterEveryRule
 * and exitEveryRule for it.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class EnumSpecifierContext extends ParserRuleContext {
   public EnumSpecifierContext(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
   }

   @Override
   public final int getRuleIndex() {
      // ANTLR names the node by this index into the parser's rule names, for example in
      // toStringTree, so a different value relabels it.
      return 49;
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
         return (T)ruleVisitor.visitEnumSpecifier(this);
      } else {
         return visitor.visitChildren(this);
      }
   }
}
