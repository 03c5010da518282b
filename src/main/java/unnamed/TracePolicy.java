/*
 * Runtime policy that writes each traced call to the runtime's output as one tab-separated line.
 */
package unnamed;

import mypackage.Runtime;

public final class TracePolicy implements Runtime.Policy {

	private TracePolicy() { }

	@Override
	public final void callback(StackTraceElement[] trace, String stackDescriptor, String signature, Object argument) {
		String traceType;
		// The method name at trace[1] picks the tag, so trace needs two elements: static
		// initializers give clinit, finalize gives root, all else callbacks.
		if ("<clinit>".equals(trace[1].getMethodName())) {
			traceType = "clinit";
		} else if ("finalize".equals(trace[1].getMethodName())) {
			traceType = "root";
		} else {
			traceType = "callbacks";
		}
		
		String data = traceType + "\t" + Runtime.bashToDescriptor(stackDescriptor) + "\t" + signature + "\n";
		
		// Locking the runtime keeps lines from concurrent threads whole; a null output drops the
		// line.
		synchronized(Runtime.runtime) {
			if (Runtime.runtime.output != null) {
				Runtime.runtime.output.printf(data);
				Runtime.runtime.output.flush();
			}
		}
	}

	public TracePolicy(byte marker) {
		this();
	}
}
