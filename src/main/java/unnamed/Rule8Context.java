package unnamed;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeVisitor;

public class Rule8Context extends ParserRuleContext {
   /**
    * Each getter returns the first child of the requested type, subclasses included, or null if
    * there is none.
    */
   public final Rule9Context getRule9Context() {
      return this.<Rule9Context>getRuleContext(Rule9Context.class, 0);
   }

   /**
    * A Rule8Context may contain another Rule8Context.
    */
   public final Rule8Context getRule8Context() {
      return this.<Rule8Context>getRuleContext(Rule8Context.class, 0);
   }

   public final ParserRuleContext29 getChildRuleContext() {
      return this.<ParserRuleContext29>getRuleContext(ParserRuleContext29.class, 0);
   }

   public Rule8Context(ParserRuleContext parent, int invokingState) {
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
      // Other visitors just visit the children.
      if (visitor instanceof RuleVisitor<?> ruleVisitor) {
         return (T)ruleVisitor.visitRuleContext8(this);
      } else {
         return visitor.visitChildren(this);
      }
   }
}
