package unnamed;

/**
 * Where a vulnerable element is: its file (or type), the element's type inside it (for Python
 * the names from the innermost out, joined by ###) and the name the element is known by (for
 * .NET the type's member); while it is being looked for, whether the file and the type were
 * found and, if not, why.
 */
public final class ElementReference {

    public boolean found;
    public boolean innerFound;
    public boolean syntaxError;
    public boolean parseFailed;
    public String path;
    public String innerPath;
    public String elementName;
    public String errorMessage;

    /**
     * This leaves every flag false and every string null until the search fills them in.
     */
    public ElementReference() {
    }

    /**
     * The type name is stored as the path, the class name as the inner path, and the member name
     * as the element name.
     */
    public ElementReference(String typeName, String className, String memberName) {
        this.path = typeName;
        this.innerPath = className;
        this.elementName = memberName;
    }
}
