/*
 * Builds a SpotfireDataAdapter from the command line and lets the data adapter service found for
 * it put the connection's rows into the parameter map as the report data source. It then compiles
 * orders.jrxml, fills it from that map and writes CSV to the given stream. printReport writes to
 * any stream, which SpotfireDataAdapterTest relies on; main passes standard out.
 */
package com.brirenex.spotfire.example;

import com.brirenex.spotfire.data.SpotfireDataAdapter;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.data.DataAdapterServiceUtil;
import net.sf.jasperreports.engine.DefaultJasperReportsContext;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;

/**
 * Fills the example report with the rows of the data connection /Sales/Orders and prints them as
 * CSV. Arguments: URL USER PASSWORD [NAME=VALUE ...], the pairs being report parameters such as
 * Region=North or From=2024-02-01.
 */
public class SpotfireReportExample {

	public static void main(String[] args) throws Exception {
		printReport(args, System.out);
	}

	public static void printReport(String[] args, OutputStream out) throws Exception {
		SpotfireDataAdapter adapter = new SpotfireDataAdapter();
		adapter.setUrl(args[0]);
		adapter.setUsername(args[1]);
		adapter.setPassword(args[2]);
		adapter.setPath("/Sales/Orders");

		Map<String, Object> parameters = new HashMap<String, Object>();
		for (int i = 3; i < args.length; i++) {
			// Each pair splits at its first '=', so Region=North gives key Region and value North,
			// and a=b=c gives key a and value b=c. Every value stays a String. An argument without
			// '=' throws, since indexOf gives -1.
			parameters.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		}
		// This must run before the fill, which takes REPORT_DATA_SOURCE from this same map.
		DataAdapterServiceUtil.getInstance(DefaultJasperReportsContext.getInstance()).getService(adapter)
				.contributeParameters(parameters);

		JasperReport report = JasperCompileManager.compileReport(
				SpotfireReportExample.class.getResourceAsStream("orders.jrxml"));
		JasperPrint print = JasperFillManager.fillReport(report, parameters);
		JRCsvExporter exporter = new JRCsvExporter();
		exporter.setExporterInput(new SimpleExporterInput(print));
		exporter.setExporterOutput(new SimpleWriterExporterOutput(out));
		exporter.exportReport();
	}
}
