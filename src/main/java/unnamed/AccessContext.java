/*
 * ANTLR parse tree node for rule index 8, which may hold a name, an expression and a nested access
 * node. Each getter returns the first child of its type, or null when there is none. accept hands
 * the node to a RuleVisitor's visitAccess and otherwise visits the children, while the listener
 * hooks do nothing.
 */
package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public class AccessContext extends ParserRuleContext {
   public final NameContext getNameContext() {
      // Index 0 picks the first NameContext child; a later one would need a higher index.
      return this.<NameContext>getRuleContext(NameContext.class, 0);
   }

   /**
    * An AccessContext may contain another AccessContext.
    */
   public final AccessContext getAccessContext() {
      return this.<AccessContext>getRuleContext(AccessContext.class, 0);
   }

   public final ExpressionContext getExpressionContext() {
      return this.<ExpressionContext>getRuleContext(ExpressionContext.class, 0);
   }

   public AccessContext(ParserRuleContext parent, int invokingState) {
      super(parent, invokingState);
   }

   @Override
   public int getRuleIndex() {
      return 8;
   }

   @Override
   public void enterRule(ParseTreeListener listener) {
   }

   @Override
   public void exitRule(ParseTreeListener listener) {
   }

   @Override
   public <T> T accept(ParseTreeVisitor<? extends T> visitor) {
      // The pattern match binds the cast visitor; the unchecked cast to T relies on the visitor
      // returning the type the caller expects.
      if (visitor instanceof RuleVisitor<?> ruleVisitor) {
         return (T)ruleVisitor.visitAccess(this);
      } else {
         return visitor.visitChildren(this);
      }
   }
}
