/*
 * Holds BaseCallback, an interface with no methods, which TaskWrapper implements.
 */
package app.common;

public class BaseController {

	public interface BaseCallback {
	}

}
