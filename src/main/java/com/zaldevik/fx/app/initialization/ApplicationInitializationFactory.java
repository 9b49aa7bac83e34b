/*
 * Factory that creates a fresh initialization of the application module.
 */
package com.zaldevik.fx.app.initialization;

public interface ApplicationInitializationFactory {
    ModuleInitialization<ApplicationModule> newInitialization();
}
