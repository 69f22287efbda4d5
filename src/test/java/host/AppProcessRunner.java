package host;

import java.util.HashMap;
import java.util.Map;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test in an app process of its own, as a phone starts one for each run of the app.
 * The app keeps process-wide singletons that hold on to the Application, the signed-in user and
 * caches of the phone's contacts (the sync API, the contact metadata cache, the contact observer,
 * the current task holders); Robolectric gives every test a new Application but keeps the classes,
 * so a later test would work on the state of the first. A class loader of its own per test (one
 * more, empty, instrumented package names it apart) gives the app fresh classes.
 */
public class AppProcessRunner extends RobolectricTestRunner {

    private static final Map<String, Integer> processes = new HashMap<String, Integer>();

    public AppProcessRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        String test = method.getDeclaringClass().getName() + "#" + method.getName();
        Integer process;
        synchronized (processes) {
            process = processes.get(test);
            if (process == null) {
                process = processes.size() + 1;
                processes.put(test, process);
            }
        }
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .addInstrumentedPackage("app.process" + process).build();
    }
}
