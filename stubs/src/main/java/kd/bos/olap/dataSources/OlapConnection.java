// Stand-in for the host platform's API: a connection to one cube of the OLAP server. The server is replaced by an
// in-memory store: cube name -> cells, each cell a map dimension -> member with a value per measure.
package kd.bos.olap.dataSources;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class OlapConnection {

	private static final Map<String, Map<Map<String, String>, Map<String, Object>>> CUBES = new ConcurrentHashMap<>();

	private final String cubeName;
	private boolean open;

	public OlapConnection(String cubeName) {
		this.cubeName = cubeName;
	}

	public String getCubeName() {
		return cubeName;
	}

	public void Open() {
		open = true;
	}

	public void Close() {
		open = false;
	}

	public boolean isOpen() {
		return open;
	}

	/** The cells of this connection's cube, keyed by their coordinates (dimension -> member). */
	Map<Map<String, String>, Map<String, Object>> cells() {
		return CUBES.computeIfAbsent(cubeName, k -> new LinkedHashMap<>());
	}

	/** The cube's cells, one a line, "dim=member, ... : measure=value, ...", sorted; for the runner. */
	public static String dumpCells(String cubeName) {
		StringBuilder text = new StringBuilder();
		Map<String, Map<String, Object>> sorted = new TreeMap<>();
		CUBES.getOrDefault(cubeName, new LinkedHashMap<>()).forEach((key, values) -> sorted.put(key.toString(), values));
		sorted.forEach((key, values) -> text.append(key, 1, key.length() - 1).append(" : ").append(values.toString(), 1, values.toString().length() - 1).append('\n'));
		return text.toString();
	}

	/** Empties every cube. */
	public static void resetCubes() {
		CUBES.clear();
	}
}
