/*
 * Wraps another Resolver and rewrites only calls that the wrapped resolver resolves to the
 * loadFile function type. For such a call it evaluates the arguments, and if they reduce to
 * exactly one string, it opens that string as a URL, binds it as a script resource in the session
 * loader and returns a script callee for it. loadedUrls remembers bound URLs, so a later call with
 * the same URL returns the delegate's callee without binding again. Malformed URLs, I/O failures
 * and runtime exceptions leave the delegate's callee in place.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class LoadFileResolver
implements Resolver {
    private final Resolver delegate;
    private final TypeDescriptor loadFileDescriptor = TypeDescriptor.of(ServiceKey.SCRIPT, Descriptors.parse("Lprologue.js/loadFile"));
    private final MethodReference loadFileType;
    private final HashSet<String> loadedUrls;
    private final Session session;

    @Override
    public final Callee resolve(CallContext context, CallSite callSite, ResolveOptions options) {
        Callee callee = this.delegate.resolve(context, callSite, options);
        if (callee != null && callee.getDescriptor().equals(this.loadFileType)) {
            Set set = new HashSet();
            // Child 1 of the call's parse node holds the argument list, so a call without it keeps
            // the delegate's result.
            int nodeIndex = context.getNodes().locate(callSite).getPosition().getIndex();
            ParseNode parseNode = context.getNodes().nodes[nodeIndex];
            if (parseNode.getChildCount() > 1) {
                ArgumentList argumentList = new ArgumentList(context, parseNode.getChild(1));
                // The evaluator may yield several possible values; only string constants are kept,
                // and the set merges repeats, so two paths {a.js, b.js} give size 2 and no
                // rewrite.
                Iterator iterator = this.session.getEvaluator().evaluate(argumentList).iterator();
                while (iterator.hasNext()) {
                    Object value;
                    CallArgument argument = (CallArgument) iterator.next();
                    if (!(argument instanceof StringValue) || !((value = ((StringValue) argument).value) instanceof String))
                        continue;
                    set.add((String) value);
                }
                // only a single constant string argument can be resolved to a script
                if (set.size() == 1) {
                    String location = (String) set.iterator().next();
                    try {
                        ScriptResource scriptResource = (ScriptResource) this.session.loader.get(ServiceKey.SCRIPT);
                        // With no base URL the location must carry a protocol, so a relative name
                        // such as lib/a.js throws MalformedURLException and the loadFile callee is
                        // kept.
                        URL url = new URL(null, location);
                        if (this.loadedUrls.contains(url.toString())) return callee;
                        // The stream is opened only to check that the URL can be read and is
                        // closed straight away.
                        InputStream inputStream = url.openConnection().getInputStream();
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (Throwable closeError) {
                            throw closeError;
                        }
                        ResourceLoader.bind(this.session.loader, scriptResource, url);
                        this.loadedUrls.add(url.toString());
                        // The type name is L followed by the URL's file part, so file:/tmp/a.js
                        // gives L/tmp/a.js.
                        callee = this.session.loader.resolveType(TypeDescriptor.of(scriptResource.getReference(), "L" + url.getFile())).convertTo(Types.SCRIPT);
                    } catch (MalformedURLException e) {
                    } catch (RuntimeException e) {
                    } catch (IOException e) {
                    }
                }
            }
        }
        return callee;
    }

    public LoadFileResolver(Resolver delegate, Session session) {
        this.loadFileType = Types.fromDescriptor(this.loadFileDescriptor);
        this.loadedUrls = new LinkedHashSet();
        this.delegate = delegate;
        this.session = session;
    }
}
