package com.ralsarex.mobile.classwork;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric 运行器：android-all 自带旧的 org.apache.http 类，不让沙箱接管该包，
 * 使 httpclient 4.5 生效；桩服务器（stubs 包）也留在沙箱之外，供各测试共用。
 */
public class ClassworkTestRunner extends RobolectricTestRunner {

    public ClassworkTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                .doNotAcquirePackage("stubs.")
                .build();
    }
}
