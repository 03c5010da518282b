/*
 * Turns a parse tree into the analysis node model. visitRoot visits each function definition,
 * collects the resulting methods, adds one ARClass per struct or union tag met along the way, and
 * wraps them all in an ARFile. Every visit returns a VisitResult. Rules without an override fall
 * through DefaultAstVisitor to visitChildren, where aggregateResult concatenates child results and
 * drops nulls. Struct tags are shared state: visitStructOrUnionSpecifier records them in
 * extraClasses, and visitDeclaration turns struct-typed declarations into assignments from a call
 * named after the tag.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;
import org.lorlerix.analysis.ar.nodes.ARClass;
import org.lorlerix.analysis.ar.nodes.ARFile;
import org.lorlerix.analysis.ar.nodes.ARMethod;
import org.lorlerix.analysis.ar.nodes.ARType;
import org.lorlerix.analysis.ar.nodes.AbstractRepresentationNode;
import org.lorlerix.analysis.ar.nodes.Assignment;
import org.lorlerix.analysis.ar.nodes.Dereference;
import org.lorlerix.analysis.ar.nodes.Identifier;
import org.lorlerix.analysis.ar.nodes.MemberExpression;
import org.lorlerix.analysis.ar.nodes.MethodInvocation;
import org.lorlerix.analysis.ar.nodes.Return;
import org.lorlerix.analysis.ar.nodes.StringLiteral;

public final class AstBuilder extends DefaultAstVisitor {

    /**
     * Handed unchanged to the ARFile built in visitRoot.
     */
    private String sourcePath;
    /**
     * One class per distinct tag name, in first-seen order; it only grows, so a builder carries
     * its classes into any later visitRoot call.
     */
    private List<ARClass> extraClasses = new ArrayList<>();

    public AstBuilder(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    /**
     * Builds one method from a function definition. The declarator's Identifier names supply the
     * method name (the first one) and a list of the rest, and the compound statement's nodes
     * become the body; identifiers foo, a, b give create("foo", [a, b], body). A declarator with
     * no Identifier makes ids.get(0) throw IndexOutOfBoundsException.
     */
    @Override
    public final Object visitFunctionDefinition(FunctionDefinitionContext ctx) {
        VisitResult declaratorResult = (VisitResult) visit(ctx.getRuleContext(DeclaratorContext.class, 0));
        List<String> ids = declaratorResult.nodes.stream()
                .filter(n -> n instanceof Identifier)
                .map(n -> (Identifier) n)
                .map(Identifier::getName)
                .collect(Collectors.toList());

        VisitResult blockResult = (VisitResult) visit(ctx.getRuleContext(CompoundStatementContext.class, 0));


        ARMethod method = ARMethod.create(
                ids.get(0),
                ids.subList(1, ids.size()),
                blockResult.nodes);
        return VisitResult.of(method);
    }


    /**
     * Wraps each node of the returned expression in its own Return, so an expression yielding two
     * nodes gives two Return nodes.
     */
    @Override
    public final Object visitReturnStatement(ReturnStatementContext ctx) {
        if (ctx.getExpressionContext() == null) {
            //For void returns
            return VisitResult.of();
        } else {
            return VisitResult.of(((VisitResult) this.visit(ctx.getExpressionContext())).nodes.stream().map(Return::new).collect(Collectors.toList()));
        }
    }

    /**
     * Returns without visiting children, so nothing under this rule reaches the output.
     */
    @Override
    public final Object visitIgnored(IgnoredContext ctx) {
        return VisitResult.of();
    }

    // Reuses the class already created for this type name, or creates one with a same-named method
    @Override
    public final Object visitStructOrUnionSpecifier(StructOrUnionSpecifierContext ctx) {
        // An IDENTIFIER token is the one visitTerminal turns into an Identifier.
        if (ctx.getToken(SourceLexer.IDENTIFIER, 0) != null) {
            String type = ctx.getToken(SourceLexer.IDENTIFIER, 0).getText();
            // Exact, case-sensitive name match; the same tag seen twice yields the same ARClass
            // instance.
            Optional<ARClass> first = this.extraClasses.stream()
                    .filter(c -> c.getName().equals(type))
                    .findFirst();
            if (first.isPresent()) {
                return VisitResult.of(first.get());
            } else {
                // The class gets one method named after the tag; visitDeclaration initialises
                // struct variables with a no-argument invocation of that name.
                ARClass clazz = new ARClass();
                clazz.setName(type);
                ARMethod arMethod = new ARMethod();
                arMethod.setName(type);
                clazz.getDeclarations().add(arMethod);
                // Registered here so visitRoot later lists it among the file's declarations.
                this.extraClasses.add(clazz);
                return VisitResult.of(clazz);
            }
        } else {
            // With no tag there is nothing to key on; aggregateResult skips the null.
            return null;
        }
    }

    /**
     * Rewrites a declaration whose first specifier is a struct type: each declared node becomes
     * the target of an Assignment from a call to the tag-named method, so struct P a, b gives a =
     * P() and b = P(). Unions and all other declarations fall back to child visiting. Only the
     * assignments are returned as nodes; the class and declarator results contribute just
     * statements and types.
     */
    @Override
    public final Object visitDeclaration(DeclarationContext ctx) {
        // Struct conversion…
        if (ctx.getDeclarationSpecifiersContext() != null) {
            List<DeclarationSpecifierContext> specifierContexts = ctx.getDeclarationSpecifiersContext().getRuleContexts(DeclarationSpecifierContext.class);
            if (!specifierContexts.isEmpty()) {
                TypeSpecifierContext typeSpecifierContext = specifierContexts.get(0).getRuleContext(TypeSpecifierContext.class, 0);
                if (typeSpecifierContext != null) {
                    StructOrUnionSpecifierContext specifierContext = typeSpecifierContext.getRuleContext(StructOrUnionSpecifierContext.class, 0);
                    if (specifierContext != null && specifierContext.getStructOrUnionContext() != null) {
                        // Compares the keyword text, so union declarations take the default path.
                        boolean struct = "struct".equals(specifierContext.getStructOrUnionContext().getText());

                        if (struct) {
                            // Reaches visitStructOrUnionSpecifier for the ARClass. The assert runs
                            // only with assertions enabled; an anonymous struct leaves the list
                            // empty so get(0) throws, and a non-class first node fails the cast.
                            VisitResult structResult = (VisitResult) visit(ctx.getDeclarationSpecifiersContext());
                            assert structResult.nodes.size() == 1;
                            ARClass arClass = (ARClass) structResult.nodes.get(0);
                            VisitResult vr = (VisitResult) visit(ctx.getRuleContext(InitDeclaratorListContext.class, 0));
                            List<AbstractRepresentationNode> nodes = new LinkedList<>();
                            for (AbstractRepresentationNode rhs : vr.nodes) {
                                nodes.add(new Assignment(rhs, new MethodInvocation(new Identifier(arClass.getName()), Collections.emptyList())));
                            }
                            VisitResult statementsToInsert = VisitResult.of(nodes);
                            statementsToInsert.merge(structResult);
                            statementsToInsert.merge(vr);
                            return statementsToInsert;
                        }
                    }
                }
            }
        }
        return super.visitDeclaration(ctx);
    }

    /**
     * Pairs the first left-side node with every right-side node, one Assignment each, so right
     * nodes [x, y] give lhs = x and lhs = y. Each gets its own NodeCopier copy of the target, so
     * no two assignments share a target node.
     */
    @Override
    public final Object visitAssignmentExpression(AssignmentExpressionContext ctx) {
        if (ctx.getUnaryExpressionContext() != null) {
            VisitResult left = (VisitResult) visit(ctx.getUnaryExpressionContext());
            VisitResult right = (VisitResult) visit(ctx.getRuleContext(ExpressionContext.class, 0));

            // An empty left side makes get(0) throw IndexOutOfBoundsException.
            AbstractRepresentationNode lhs = left.nodes.get(0);

            return VisitResult.of(right.nodes.stream()
                    .map(rhs -> new Assignment(NodeCopier.copy(lhs), rhs))
                    .collect(Collectors.toList())
            );
        }
        return super.visitAssignmentExpression(ctx);
    }

    @Override
    public final Object visitUnaryExpression(UnaryExpressionContext ctx) {
        // A STAR operator selects the dereference form; other statements are visited normally.
        if (ctx.getUnaryOperatorContext() != null && ctx.getUnaryOperatorContext().getToken(SourceLexer.STAR, 0) != null) {
            VisitResult operandResult = (VisitResult) visit(ctx.getRuleContext(CastExpressionContext.class, 0));

            // Starts from an empty list for the Dereference nodes; merge copies only statements
            // and types, not the operand nodes.
            VisitResult result = VisitResult.of(new LinkedList<>());
            result.merge(operandResult);

            for (AbstractRepresentationNode id : operandResult.nodes) {
                // Operands must be Identifier nodes; with assertions off a different node fails
                // the cast with ClassCastException.
                assert id instanceof Identifier;
                Dereference dereference = new Dereference((Identifier) id);
                result.nodes.add(dereference);
            }
            return result;
        }
        return super.visitUnaryExpression(ctx);
    }


    /**
     * Creates one MethodInvocation per callee node, all sharing the same argument-node list, so
     * f(a, b) gives f invoked with [a, b].
     */
    @Override
    public final Object visitFunctionCall(FunctionCallContext ctx) {
        VisitResult nameResult = (VisitResult) visit(ctx.getRuleContext(CalleeContext.class, 0));
        VisitResult argumentListResult = (VisitResult) visit(ctx.getRuleContext(ArgumentListContext.class, 0));
        return VisitResult.of(nameResult.nodes.stream()
                .map(name -> new MethodInvocation(name, argumentListResult.nodes))
                .collect(Collectors.toList()));
    }

    /**
     * Handles three shapes: a lone name, an indexed access and a member access applied to the
     * nested access.
     */
    @Override
    public final Object visitAccess(AccessContext ctx) {
        if (ctx.getAccessContext() == null) {
            return visit(ctx.getNameContext());
        } else if (ctx.getExpressionContext() != null) {
            // Indexed form: the result is the nested access with the index's statements appended
            // after its own.
            VisitResult index = (VisitResult) visit(ctx.getExpressionContext());
            VisitResult rest = (VisitResult) visit(ctx.getAccessContext());

            // Only the index's statements are kept; its nodes are dropped.
            rest.statements.addAll(index.statements);
            return rest;
        } else {
            assert ctx.getAccessContext() != null && ctx.getNameContext() != null;
            VisitResult nameResult = (VisitResult) visit(ctx.getNameContext());
            VisitResult restResult = (VisitResult) visit(ctx.getAccessContext());
            assert restResult.nodes.size() == 1;
            assert nameResult.nodes.size() == 1;
            // The name node's toString() text becomes the member and the nested access the object;
            // statements follow in name-then-rest order.
            MemberExpression memberExpression = new MemberExpression(restResult.nodes.get(0), nameResult.nodes.get(0).toString());
            VisitResult result = VisitResult.of(memberExpression);
            result.statements.addAll(nameResult.statements);
            result.statements.addAll(restResult.statements);
            return result;
        }
    }

    /**
     * For p->next, yields MemberExpression(p, "next") per inner node; a->b->c recurses and nests
     * as MemberExpression(MemberExpression(a, "b"), "c").
     */
    @Override
    public final Object visitPostfixExpression(PostfixExpressionContext ctx) {
        // An ARROW token marks a member access on the inner expression.
        if (ctx.getToken(SourceLexer.ARROW, 0) != null) {
            VisitResult recursiveResult = (VisitResult) visit(ctx.getRuleContext(PostfixExpressionContext.class, 0));
            VisitResult result = VisitResult.of(new LinkedList<>());
            result.merge(recursiveResult);
            // The IDENTIFIER directly under this rule is the member; the object's identifiers sit
            // inside the nested postfix expression.
            String member = ctx.getToken(SourceLexer.IDENTIFIER, 0).getText();
            for (AbstractRepresentationNode obj : recursiveResult.nodes) {
                result.nodes.add(new MemberExpression(obj, member));
            }
            return result;
        }
        return super.visitPostfixExpression(ctx);
    }

    /**
     * Visits only function definitions and casts each produced node to ARType. extraClasses is
     * appended after the stream because classes are recorded while the functions are visited.
     * Functions come first in source order, then struct classes in first-seen order.
     */
    @Override
    public final Object visitRoot(RootContext ctx) {
        List<ARType> declarations = ctx.getRuleContexts(FunctionDefinitionContext.class).stream()
                .map(p -> visit(p))
                .flatMap(res -> ((VisitResult) res).nodes.stream())
                .map(n -> (ARType) n)
                .collect(Collectors.toList());
        declarations.addAll(extraClasses);

        return VisitResult.of(new ARFile(sourcePath, declarations));
    }

    @Override
    public final Object visitTerminal(TerminalNode node) {
        Token token = node.getSymbol();

        String text = token.getText();
        // IDENTIFIER gives identifiers, STRING string literals and LOCATION nothing; all other tokens
        // give null.
        switch (token.getType()) {
            case SourceLexer.IDENTIFIER:
                return VisitResult.of(new Identifier(text));
            case SourceLexer.STRING:
                return VisitResult.of(new StringLiteral(text));
            case SourceLexer.LOCATION:
                // Empty
                return VisitResult.of();
        }
        // Null marks the token as contributing nothing; aggregateResult skips it.
        return null;
    }

    /**
     * Folds a child result into the running one in place by appending its statements, types and
     * nodes. A null aggregate is replaced by the child, and a null child leaves the aggregate
     * unchanged.
     */
    @Override
    protected final Object aggregateResult(Object aggregate, Object nextResult) {
        VisitResult result = (VisitResult) nextResult;

        if (aggregate == null) {
            return result;
        }

        if (nextResult == null) {
            return aggregate;
        }

        VisitResult left = (VisitResult) aggregate;

        left.addStatements(result.statements);
        left.addTypes(result.types);
        left.nodes.addAll(result.nodes);
        return aggregate;
    }

    /**
     * visitChildren starts each fold from this value, so every rule gets a fresh empty result, and
     * a childless rule yields an empty result.
     */
    @Override
    protected final Object defaultResult() {
        return VisitResult.of();
    }
}
