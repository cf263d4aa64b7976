package cct.lucas.client;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for tests that reach a server through the Lucas client. android-all holds an
 * old copy of some org.apache.http classes (AllowAllHostnameVerifier without INSTANCE); the client is
 * built on httpclient 4.5, so that package is taken from the class path as on a device, where the
 * app brings its own copy.
 */
public class LucasTestRunner extends RobolectricTestRunner {

	public LucasTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				// a class as well: sandboxes are shared by their not-acquired classes, not packages
				.doNotAcquireClass("org.apache.http.conn.ssl.AllowAllHostnameVerifier").build();
	}
}
