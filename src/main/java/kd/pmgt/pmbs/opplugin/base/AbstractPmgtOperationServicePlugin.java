/*
 * Adds nothing to the platform's operation service plug-in base, whose behaviour subclasses
 * inherit unchanged.
 */
package kd.pmgt.pmbs.opplugin.base;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class AbstractPmgtOperationServicePlugin extends AbstractOperationServicePlugIn {
}
