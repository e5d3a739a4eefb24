/* Stand-in host for the Android device: runs the game under Robolectric.
 * A JUnit runner that keeps com.badlogic (libGDX, Box2D) out of Robolectric's sandbox, so its native
 * libraries load once, in the application class loader, and every sandbox shares them.
 */
package host;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostRunner extends RobolectricTestRunner {
    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.badlogic.")
                .build();
    }
}
