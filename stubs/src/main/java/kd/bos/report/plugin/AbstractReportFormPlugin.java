// Stand-in for the host platform's report form plug-in base: a form plug-in of a report's filter and list form.
package kd.bos.report.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
}
