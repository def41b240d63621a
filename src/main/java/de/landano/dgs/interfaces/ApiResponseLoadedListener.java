/*
 * Callback that receives a loaded API result and may throw any exception.
 */
package de.landano.dgs.interfaces;

public interface ApiResponseLoadedListener {
	
	void OnApiResponseLoad(Object result) throws Exception;

}
