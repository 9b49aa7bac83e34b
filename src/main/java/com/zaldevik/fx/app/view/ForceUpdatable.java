package com.zaldevik.fx.app.view;

/**
 * This interface is marker used to identify one of the TAB objects should be force
 * updated.
 */
public interface ForceUpdatable extends Updatable{
}
