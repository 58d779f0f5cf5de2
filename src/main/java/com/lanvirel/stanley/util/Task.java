package com.lanvirel.stanley.util;

/**
 * A unit of work whose outcome is of type ResultType; TaskListener receives it when it ends.
 */
public interface Task<ResultType> {
}
