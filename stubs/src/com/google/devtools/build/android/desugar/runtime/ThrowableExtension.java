// Stand-in for the desugaring tool's runtime class, which no package registry serves:
// only the one method that CellCollector calls.
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

	public static void printStackTrace(Throwable throwable) {
		throwable.printStackTrace();
	}
}
