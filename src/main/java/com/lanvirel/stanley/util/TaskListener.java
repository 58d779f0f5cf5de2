package com.lanvirel.stanley.util;

/**
 * Used on the end of the task to get results back from it.
 */
public interface TaskListener<ResultType>
{	
	/**
	 * Receives the finished task, typed by its result, so the listener can read the outcome from
	 * it.
	 */
	public void onTaskFinished(Task<ResultType> task);
}
