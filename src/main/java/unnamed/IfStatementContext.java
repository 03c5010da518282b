/*
 * Parse-tree node for one grammar rule that dispatches a RuleVisitor to visitIfStatement and
 * otherwise visits its children.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public final class IfStatementContext extends ParserRuleContext {
   public IfStatementContext(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
   }

   @Override
   public final int getRuleIndex() {
      // ANTLR reads the rule's name at this index, for example in toStringTree, so the label this
      // node prints with follows this value.
      return 91;
   }

   /**
    * Empty hooks mean a tree walk triggers only the generic enterEveryRule and exitEveryRule for
    * this node.
    */
   @Override
   public final void enterRule(ParseTreeListener listener) {
   }

   @Override
   public final void exitRule(ParseTreeListener listener) {
   }

   @Override
   public final <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      if (visitor instanceof RuleVisitor<?> ruleVisitor) {
         return (T)ruleVisitor.visitIfStatement(this);
      } else {
         return visitor.visitChildren(this);
      }
   }
}
