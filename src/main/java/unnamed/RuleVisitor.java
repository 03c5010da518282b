package unnamed;

import org.antlr.v4.runtime.tree.ParseTreeVisitor;

/**
 * Typed callbacks for each parse rule context. Rule contexts call the matching method from accept
 * only when the visitor implements this interface; otherwise they fall back to visitChildren.
 * Adding a method here forces every implementation to supply it, and each context's accept must
 * call the method for its own type, or dispatch reaches the wrong callback. The indentation groups callbacks under the rules they appear to belong to but has no
 * effect on compilation. Numbering is not contiguous: there is no callback for 7, 62 or 100 to
 * 102, so a context for those numbers has nothing to call here. Return type T is whatever the
 * visitor produces per node; implementations that do not care can return null. Keep parameter
 * types in step with the context classes, since each callback accepts only its own concrete
 * context type.
 */
public interface RuleVisitor<T> extends ParseTreeVisitor<T> {
    T visitRuleContext0(ParserRuleContext0 ctx);
    T visitRuleContext1(RuleContext1 ctx);
    T visitRuleContext2(RuleContext2 ctx);
    T visitRuleContext3(RuleContext3 ctx);
    T visitRuleContext4(RuleContext4 ctx);
    T visitRuleContext5(RuleContext5 ctx);
    T visitRuleContext6(RuleContext6 ctx);
    T visitRuleContext8(Rule8Context ctx);
    T visitRuleContext9(Rule9Context ctx);
    T visitRuleContext10(Rule10Context ctx);
    T visitRuleContext11(Rule11Context ctx);
    T visitRuleContext12(ParserRuleContext12 ctx);
        T visitRuleContext13(ParserRuleContext13 ctx);
            T visitRuleContext14(ParserRuleContext14 ctx);
        T visitRuleContext15(ParserRuleContext15 ctx);
    T visitRuleContext16(Rule16Context ctx);
    T visitRuleContext17(Rule17Context ctx);
    T visitRuleContext18(RuleContext18 ctx);
    T visitRuleContext19(RuleContext19 ctx);
    T visitRuleContext20(Rule20Context ctx);
    T visitRuleContext21(ParserRuleContext21 ctx);
    T visitRuleContext22(Rule22Context ctx);
    T visitRuleContext23(RuleContext23 ctx);
    T visitRuleContext24(Rule24Context ctx);
    T visitRuleContext25(Rule25Context ctx);
    T visitRuleContext26(ParserRuleContext26 ctx);
        T visitRuleContext27(ParserRuleContext27 ctx);
            T visitRuleContext28(ParserRuleContext28 ctx);
            T visitRuleContext29(ParserRuleContext29 ctx);
    T visitRuleContext30(Rule30Context ctx);
    T visitRuleContext31(Rule31Context ctx);
    T visitRuleContext32(ParserRuleContext32 ctx);
    T visitRuleContext33(ParserRuleContext33 ctx);
    T visitRuleContext34(Rule34Context ctx);
    T visitRuleContext35(Rule35Context ctx);
        T visitRuleContext36(Rule36Context ctx);
            T visitRuleContext37(Rule37Context ctx);
                T visitRuleContext38(RuleContext38 ctx);
                T visitRuleContext39(RuleContext39 ctx);
                T visitRuleContext40(RuleContext40 ctx);
                T visitRuleContext41(RuleContext41 ctx);
                T visitRuleContext42(RuleContext42 ctx);
                T visitRuleContext43(RuleContext43 ctx);
                T visitRuleContext44(RuleContext44 ctx);
                T visitRuleContext45(RuleContext45 ctx);
                T visitRuleContext46(RuleContext46 ctx);
                T visitRuleContext47(RuleContext47 ctx);
                T visitRuleContext48(RuleContext48 ctx);
            T visitRuleContext49(Rule49Context ctx);
                T visitRuleContext50(Rule50Context ctx);
                    T visitRuleContext51(Rule51Context ctx);
                        T visitRuleContext52(Rule52Context ctx);
                            T visitRuleContext53(ParserRuleContext53 ctx);
                            T visitRuleContext54(RuleContext54 ctx);
                                T visitRuleContext55(ParserRuleContext55 ctx);
                        T visitRuleContext56(Rule56Context ctx);
                            T visitRuleContext57(Rule57Context ctx);
                                T visitRuleContext58(RuleContext58 ctx);
                                T visitRuleContext59(RuleContext59  ctx);
                                    T visitRuleContext60(ParserRuleContext60 ctx);
                                    T visitRuleContext61(ParserRuleContext61 ctx);
                    T visitRuleContext63(RuleContext63 ctx);
                    T visitRuleContext64(RuleContext64 ctx);
            T visitRuleContext65(Rule65Context ctx);
                T visitRuleContext66(Rule66Context ctx);
                    T visitRuleContext67(RuleContext67 ctx);
                    T visitRuleContext68(RuleContext68 ctx);
                T visitRuleContext69(Rule69Context ctx);
                    T visitRuleContext70(Rule70Context ctx);
                        T visitRuleContext71(ParserRuleContext71 ctx);
                            T visitRuleContext72(RuleContext72 ctx);
                            T visitRuleContext73(RuleContext73 ctx);
                    T visitRuleContext74(Rule74Context ctx);
                        T visitRuleContext75(Rule75Context ctx);
                        T visitRuleContext76(Rule76Context ctx);
                            T visitRuleContext77(RuleContext77 ctx);
                            T visitRuleContext78(ParserRuleContext78 ctx);
                                T visitRuleContext79(RuleContext79 ctx);
                                T visitRuleContext80(RuleContext80 ctx);
                                    T visitRuleContext81(ParserRuleContext81 ctx);
                                    T visitRuleContext82(RuleContext82 ctx);
                            T visitRuleContext83(ParserRuleContext83 ctx);
                            T visitRuleContext84(RuleContext84 ctx);
                            T visitRuleContext85(RuleContext85 ctx);
                        T visitRuleContext86(Rule86Context ctx);
                            T visitRuleContext87(ParserRuleContext87 ctx);
                            T visitRuleContext88(ParserRuleContext88 ctx);
                                T visitRuleContext89(ParserRuleContext89 ctx);
                                T visitRuleContext90(RuleContext90 ctx);
                            T visitRuleContext91(Rule91Context ctx);
    T visitRuleContext92(ParserRuleContext92 ctx);
    T visitRuleContext93(ParserRuleContext93 ctx);
    T visitRuleContext94(ParserRuleContext94 ctx);
    T visitRuleContext95(Rule95Context ctx);
    T visitRuleContext96(Rule96Context ctx);
    T visitRuleContext97(ParserRuleContext97 ctx);
    T visitRuleContext98(RuleContext98 ctx);
    T visitRuleContext99(RuleContext99 ctx);

    T visitRuleContext103(ParserRuleContext103 ctx);
}
