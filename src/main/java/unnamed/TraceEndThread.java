/*
 * Thread that, when run, ends tracing through the static Runtime.endTrace call.
 */
package unnamed;

import mypackage.Runtime;

public final class TraceEndThread extends Thread {

	private Runtime runtime;
	
	public TraceEndThread(Runtime runtime) {
		super();
		this.runtime = runtime;
	}
	
	@Override
	public final void run() {
		Runtime.endTrace();
	}

}
