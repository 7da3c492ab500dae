/*
 * Adds nothing of its own; it gives this module's operation plugins a common base type.
 */
package kd.pmgt.pmco.opplugin.base;

import kd.pmgt.pmbs.opplugin.base.AbstractPmgtOperationServicePlugin;

public class AbstractPmcoOperationServicePlugin extends AbstractPmgtOperationServicePlugin {
}
