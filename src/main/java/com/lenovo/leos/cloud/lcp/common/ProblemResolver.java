package com.lenovo.leos.cloud.lcp.common;

import java.util.Map;

/**
 * Answers the named questions that a task asks its caller while it runs.
 */
public interface ProblemResolver {

    /**
     * @return the answer, or null when the problem is not known
     */
    Object resolve(String problemName, Map<String, Object> problemContext);
}
