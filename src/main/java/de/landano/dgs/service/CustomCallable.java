/*
 * Callable with hooks that run before the call and receive its result afterwards.
 */
package de.landano.dgs.service;

import java.util.concurrent.Callable;

public interface CustomCallable<R> extends Callable<R>{
	void onPreExecute();
	void onPostExecute(R result) throws Exception;
}
