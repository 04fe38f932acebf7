// Stand-in for the host platform's business metrics: records each measurement in the log.
package kd.bos.ext.bd.metrics;

import java.util.Date;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BizMetricsServiceHelper {
    private static final Log LOG = LogFactory.getLog(BizMetricsServiceHelper.class);

    public static void bizMetrics(String name, Date time, Map<String, String> metrics, double value) {
        LOG.info("metrics " + name + " at " + time + ": " + metrics + " = " + value);
    }
}
