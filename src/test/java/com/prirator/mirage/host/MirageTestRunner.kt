package com.prirator.mirage.host

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * The host's part that Robolectric leaves out: Android installs the manifest's content providers
 * (androidx.startup's InitializationProvider, which starts WorkManager and ProcessLifecycleOwner)
 * before Application.onCreate. Robolectric 4.18.1 can do that, but only when told to.
 */
class MirageTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType)
            .invoke(environment, true)
        freshProcess(sandbox)
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    /**
     * Each test starts the app as a new process would: the process-wide singletons that
     * androidx.startup fills (the initializer registry, the process lifecycle, WorkManager) would
     * otherwise outlive the previous test's Application, since the sandbox keeps its classes.
     */
    private fun freshProcess(sandbox: AndroidSandbox) {
        val loader = sandbox.robolectricClassLoader
        fun static(className: String, field: String, value: Any?) {
            val f = loader.loadClass(className).getDeclaredField(field)
            unsafe.putObjectVolatile(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), value)
        }
        static("androidx.startup.AppInitializer", "sInstance", null)
        static("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", null)
        static("androidx.work.impl.WorkManagerImpl", "sDefaultInstance", null)
        static("androidx.lifecycle.LifecycleDispatcher", "initialized", java.util.concurrent.atomic.AtomicBoolean(false))
        val owner = loader.loadClass("androidx.lifecycle.ProcessLifecycleOwner")
        static(owner.name, "newInstance", owner.getDeclaredConstructor().apply { isAccessible = true }.newInstance())
    }

    private companion object {
        val unsafe: sun.misc.Unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe")
            .apply { isAccessible = true }.get(null) as sun.misc.Unsafe
    }
}
