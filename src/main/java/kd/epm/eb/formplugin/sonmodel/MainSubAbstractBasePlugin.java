package kd.epm.eb.formplugin.sonmodel;

import kd.bos.base.AbstractBasePlugIn;

/**
 * Base of the EB base-data form plug-ins (AbstractBasePlugin) that main and sub models share.
 */
public abstract class MainSubAbstractBasePlugin extends AbstractBasePlugIn {
}
