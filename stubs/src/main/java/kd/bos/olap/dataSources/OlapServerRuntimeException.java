// Stand-in for the host platform's API: an error raised by the OLAP server.
package kd.bos.olap.dataSources;

public class OlapServerRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OlapServerRuntimeException(String message) {
		super(message);
	}
}
