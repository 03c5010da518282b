/*
 * Decides the result for a call by checking that the array passed at the call site was allocated
 * with the length the resolved rule expects. invoke passes the first argument through as an
 * ArgumentResult when the length matches or cannot be checked. It returns an
 * InvalidArgumentsResult on a mismatch, and null when the filter does not apply. outcome gives a
 * fixed outcome only for the two guard stages.
 */
package unnamed;

/*
* Chooses the result for a call whose first argument is a constant value.
* The number of arguments passed through the allocated argument array is compared
* with the number of arguments the resolved target expects.
*/
public final class ReflectionCallFilter implements Invoker {

    private final static Outcome OUTCOME = OutcomeFactory.create(new int[1]);

    @Override
    public final InvokeResult invoke(CallGraphNode node, CallGraphEdge instruction, Resolution ruleResolution, Value[] arguments) {
        // Without arguments there is no first value to inspect, so the filter declines.
        if (arguments == null || arguments.length == 0) {
            return null;
        }

        Value forName = arguments[0];
        Resolution resolution = ruleResolution;

        if ((forName instanceof StringValue) &&
                (
                        (resolution.getStage().equals(GuardStage.ANY_ARGUMENT)) ||
                        (hasStringType(forName) && resolution.getStage().equals(GuardStage.STRING_ARGUMENT))
                )
        ) {
            CallGraphIR ir = node.getIR();
            InvokeInstruction[] callsites = ir.getInvokeInstructions(instruction);
            // With zero or several call sites for this edge the array cannot be traced to a single
            // definition, so the argument is passed through unchecked.
            if (callsites.length != 1) {
                return new ArgumentResult(arguments[0]);
            }
            SymbolTable symbols = ir.symbolTable;
            Resolution rule = (Resolution) ((StringValue) arguments[0]).value;
            boolean isReflection = rule.isReflective();
            boolean hasStaticType = hasStringType(arguments[0]);
            // A constant second operand with neither a string-typed first argument nor a
            // reflective rule leaves nothing to compare, so the filter declines.
            if (!hasStaticType && symbols.isConstant(callsites[0].getOperand(1)) && !isReflection) {
                return null;
            }
            // Example: a non-reflective rule whose getArgumentCount is 3 expects an array of
            // length 2, while a reflective rule with count 3 expects length 3.
            int numArgs = isReflection ? rule.getArgumentCount() : rule.getArgumentCount() - 1;
            // The array operand is at index 1 when the first argument is string-typed and at index
            // 2 otherwise.
            int slot = hasStaticType ? 1 : 2;

            int reflectionValue = callsites[0].getOperand(slot);
            Instruction value = node.getDefinitions().getDefinition(reflectionValue);
            if (!(value instanceof NewInstruction)) {
                return new ArgumentResult(arguments[0]);
            }

            NewInstruction ref = (NewInstruction) value;
            // Only an array allocation carries a length operand to compare; any other allocation
            // makes the filter decline.
            if (!(ref.allocationSite.type.descriptor.isArray())) {
                return null;
            }

            int alloc = ref.getOperand(0);

            // If reading the length as an integer throws IllegalArgumentException, the size cannot
            // be compared and the argument is passed through.
            try {
                if (symbols.getIntValue(alloc) == numArgs) {
                    return new ArgumentResult(arguments[0]);
                } else {
                    // number of args don't match
                    return new InvalidArgumentsResult();
                }
            } catch (IllegalArgumentException ignored) {
                return new ArgumentResult(arguments[0]);
            }
        }
        return null;
    }

    private static boolean hasStringType(Value value) {
        return value instanceof StringValue && ((StringValue) value).type.getDescriptor().equals(TypeDescriptor.STRING);
    }

    @Override
    public final Outcome outcome(CallGraphNode caller, CallGraphEdge callee) {
        // Edges whose target is neither guard stage get no outcome.
        if (!callee.target.equals(GuardStage.ANY_ARGUMENT) && !callee.target.equals(GuardStage.STRING_ARGUMENT)) {
            return Outcomes.NONE;
        }
        return OUTCOME;
    }
}
