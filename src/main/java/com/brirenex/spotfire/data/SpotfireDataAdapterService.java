/*
 * Turns a SpotfireDataAdapter's URL, credentials and library path into the report's data source.
 * contributeParameters logs in, reads the connection info and forwards the report parameters that
 * the connection's views declare. It then reads the SBDF answer and gathers it as
 * column-name-to-value maps for JRMapCollectionDataSource. configure copies the adapter's settings
 * into each client that is built.
 */
package com.brirenex.spotfire.data;

import com.brirenex.spotfire.SpotfireAbstractClient;
import com.brirenex.spotfire.library.DataConnectionInfo;
import com.brirenex.spotfire.library.DataConnectionParameter;
import com.brirenex.spotfire.library.DataConnectionView;
import com.spotfire.sbdf.TableMetadata;
import com.spotfire.sbdf.TableReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.data.AbstractDataAdapterService;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JasperReportsContext;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

/**
 * Reads a Spotfire data connection's rows and hands them to the report fill as its data source.
 */
public class SpotfireDataAdapterService extends AbstractDataAdapterService {

	private final SpotfireDataAdapter dataAdapter;

	public SpotfireDataAdapterService(JasperReportsContext jasperReportsContext, SpotfireDataAdapter dataAdapter) {
		super(jasperReportsContext, dataAdapter);
		this.dataAdapter = dataAdapter;
	}

	/**
	 * Logs in to the server with the client its version asks for, fetches the connection's data
	 * with the report parameters that its views declare, and puts the rows, one field per column,
	 * under REPORT_DATA_SOURCE. A missing value becomes null.
	 */
	@Override
	public void contributeParameters(Map<String, Object> parameters) throws JRException {
		try {
			// The first client is used only for getVersion. The second, chosen by that version, is
			// a new object, so it is configured again before login.
			SpotfireAbstractClient client = configure(SpotfireAbstractClient.getClient(null));
			client = configure(SpotfireAbstractClient.getClient(client.getVersion()));
			client.login();

			DataConnectionInfo info = client.getConnectionInfo(dataAdapter.getPath());
			Map<String, Object> connectionParameters = new HashMap<String, Object>();
			for (DataConnectionView view : info.getViews()) {
				for (DataConnectionParameter parameter : view.getParameters()) {
					// A parameter the report lacks is left out rather than sent as null. A name
					// that two views declare is put only once.
					if (parameters.containsKey(parameter.getName())) {
						connectionParameters.put(parameter.getName(), parameters.get(parameter.getName()));
					}
				}
			}

			List<Map<String, ?>> rows = new ArrayList<Map<String, ?>>();
			try (InputStream data = client.getConnectionData(info.getLibraryId(), connectionParameters)) {
				TableReader reader = client.getSBDFReader(data);
				TableMetadata metadata = reader.getMetadata();
				Map<String, Object> row = new HashMap<String, Object>();
				// readValue yields cells row by row and null at the end, so with 3 columns the
				// third value completes a row and a fresh map starts. row.size() is the next
				// column's index while column names are distinct. An incomplete last row is never
				// added.
				for (Object value = reader.readValue(); value != null; value = reader.readValue()) {
					row.put(metadata.getColumnName(row.size()), value == TableReader.INVALID_VALUE ? null : value);
					if (row.size() == metadata.getColumnCount()) {
						rows.add(row);
						row = new HashMap<String, Object>();
					}
				}
			}
			parameters.put(JRParameter.REPORT_DATA_SOURCE, new JRMapCollectionDataSource(rows));
		} catch (Exception e) {
			// Any failure, a rejected login included, reaches the fill as a JRException that wraps
			// it.
			throw new JRException(e);
		}
	}

	private SpotfireAbstractClient configure(SpotfireAbstractClient client) {
		client.setUrl(dataAdapter.getUrl());
		client.setUsername(dataAdapter.getUsername());
		client.setPassword(dataAdapter.getPassword());
		return client;
	}
}
