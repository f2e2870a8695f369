// Stand-in for the host platform's API: the error of a row-set operation.
package kd.bos.algo;

public class AlgoException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AlgoException(String message) {
		super(message);
	}

	public AlgoException(String message, Throwable cause) {
		super(message, cause);
	}
}
