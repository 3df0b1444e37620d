/*
 * Task that also writes its metric values into a supplied list.
 */
package com.salesforce.common.utils.thread;

import java.util.List;

public interface RunnableWithMetric extends Runnable {

  void getMetrics(List<Long> metricsList);
}
