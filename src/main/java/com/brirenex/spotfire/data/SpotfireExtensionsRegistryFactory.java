/*
 * Hands JasperReports one shared registry whose only extension, of type DataAdapterServiceFactory,
 * is SpotfireDataAdapterServiceFactory's instance. createRegistry ignores its id and properties
 * and returns that same registry on each call.
 */
package com.brirenex.spotfire.data;

import net.sf.jasperreports.data.DataAdapterServiceFactory;
import net.sf.jasperreports.engine.JRPropertiesMap;
import net.sf.jasperreports.extensions.ExtensionsRegistry;
import net.sf.jasperreports.extensions.ExtensionsRegistryFactory;
import net.sf.jasperreports.extensions.SingletonExtensionRegistry;

/**
 * Registers SpotfireDataAdapterServiceFactory with JasperReports, named in
 * jasperreports_extension.properties.
 */
public class SpotfireExtensionsRegistryFactory implements ExtensionsRegistryFactory {

	private static final ExtensionsRegistry REGISTRY = new SingletonExtensionRegistry<DataAdapterServiceFactory>(
			DataAdapterServiceFactory.class, SpotfireDataAdapterServiceFactory.getInstance());

	@Override
	public ExtensionsRegistry createRegistry(String registryId, JRPropertiesMap properties) {
		return REGISTRY;
	}
}
