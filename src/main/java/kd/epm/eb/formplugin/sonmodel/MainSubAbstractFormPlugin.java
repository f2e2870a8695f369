package kd.epm.eb.formplugin.sonmodel;

import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * Base of the EB form plug-ins whose data main and sub models share.
 */
public abstract class MainSubAbstractFormPlugin extends AbstractFormPlugin {
}
