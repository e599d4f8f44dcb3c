/*
 * Declares a single read operation that maps a ParameterSet to an array of VoltTable results.
 */
package org.galdevo.metrics.v1.exporter;

import org.galdevo.ParameterSet;
import org.galdevo.VoltTable;

public interface MetricExporter {
    VoltTable[] read(ParameterSet params);
}
