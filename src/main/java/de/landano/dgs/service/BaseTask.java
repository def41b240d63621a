package de.landano.dgs.service;

/**
 * Base of the tasks run by TaskRunner; each task supplies onPreExecute, call and onPostExecute.
 */
public abstract class BaseTask implements CustomCallable<Object> {
}
