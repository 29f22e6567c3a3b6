/*
 * Changes each test's sandbox on both sides of Robolectric's own setup: provider installation is
 * switched on before it, and the Choreographer shadow is paused after it.
 */
package host

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import org.robolectric.shadows.ShadowChoreographer

/**
 * Robolectric as this app's host: like Android, it creates the manifest's content providers (FirebaseInitProvider,
 * androidx.startup) before Application.onCreate, which Robolectric leaves out by default. Frames run only as the
 * clock is advanced (ShadowLooper.idleFor), so the screen's endless animations (progress indicators) end each idle.
 */
class HostRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        // Set before super.beforeTest, which sets up the application state, so the providers are
        // created along with the application.
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.java).invoke(environment, true)
        super.beforeTest(sandbox, method, bootstrappedMethod)
        // Reflection on the sandbox-loaded ShadowChoreographer, because the imported class is not
        // the one the test's code runs against; setPaused is static, hence the null receiver.
        sandbox.bootstrappedClass<Any>(ShadowChoreographer::class.java).getMethod("setPaused", Boolean::class.java)
            .invoke(null, true)
    }
}
