package com.evnevan.base.osgi;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.ComponentContext;

// Base of a bundle activator that is also the bundle's Declarative Services component.
public abstract class AbstractS4Activator implements BundleActivator {

	@Override
	public void start(BundleContext ctx) throws Exception {
	}

	@Override
	public void stop(BundleContext ctx) throws Exception {
	}

	/**
	 * Declarative Services calls activate and deactivate; start and stop do nothing here, so the
	 * bundle's work goes in those two.
	 */
	protected abstract void activate(ComponentContext cCtx);

	protected abstract void deactivate(ComponentContext cCtx);
}
