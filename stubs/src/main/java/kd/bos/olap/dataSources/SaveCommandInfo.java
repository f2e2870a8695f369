// Stand-in for the host platform's API: an OLAP save; the dimension order and measures of the cells it writes.
package kd.bos.olap.dataSources;

import java.util.Map;

public class SaveCommandInfo extends CommandInfo {

	private String[] dimensions = new String[0];
	private String[] measures = new String[0];
	private Map<String, String> extProperties;

	public String[] getDimensions() {
		return dimensions;
	}

	public void setDimensions(String[] dimensions) {
		this.dimensions = dimensions;
	}

	public String[] getMeasures() {
		return measures;
	}

	public void setMeasures(String[] measures) {
		this.measures = measures;
	}

	public Map<String, String> getExtProperties() {
		return extProperties;
	}

	public void setExtProperties(Map<String, String> extProperties) {
		this.extProperties = extProperties;
	}
}
