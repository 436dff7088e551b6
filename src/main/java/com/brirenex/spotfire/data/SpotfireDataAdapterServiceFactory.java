package com.brirenex.spotfire.data;

import net.sf.jasperreports.data.DataAdapter;
import net.sf.jasperreports.data.DataAdapterService;
import net.sf.jasperreports.data.DataAdapterServiceFactory;
import net.sf.jasperreports.engine.JasperReportsContext;

/**
 * Factory to get Spotfire data adapter service.
 * 
 * <p>If this factory gets a SpotfireDataAdapter instance, it returns a SpotfireDataAdapterService for it; otherwise it returns null.</p>
 */
public class SpotfireDataAdapterServiceFactory implements DataAdapterServiceFactory {

	/**
	 * Single shared instance; the factory holds no state.
	 */
	private static final SpotfireDataAdapterServiceFactory INSTANCE = new SpotfireDataAdapterServiceFactory();
	
	public static SpotfireDataAdapterServiceFactory getInstance() {
		return INSTANCE;
	}
	
	@Override
	public DataAdapterService getDataAdapterService(JasperReportsContext jContext, DataAdapter dataAdapter) {

		SpotfireDataAdapterService service = null;
		
		// instanceof is false for null, so a null adapter or one of another type yields null,
		// letting other registered factories handle it.
		if (dataAdapter instanceof SpotfireDataAdapter) {
			// A new service is built on every call; no service instance is cached or shared
			// between adapters.
			service = new SpotfireDataAdapterService(jContext, (SpotfireDataAdapter) dataAdapter);
		}
		
		return service;
	}

}
