// Stand-in for the host platform (kd.bos): the base class of base-data and bill form plug-ins.
package kd.bos.base;

import kd.bos.form.plugin.AbstractFormPlugin;

/** A form plug-in of a base-data form; the handlers are those of {@link AbstractFormPlugin}. */
public abstract class AbstractBasePlugIn extends AbstractFormPlugin {
}
