/*
 * Base for destinations: the constructor runs three subclass hooks in a fixed order, and clone()
 * routes through cloneDestination(), whose default is the shallow field copy that Object.clone
 * makes.
 */
package com.sollavik.focus.common.destination;

public abstract class AbstractDestination implements Cloneable {

    protected String className = "AbstractDestination";

    /**
     * Default constructor.
     */
    public AbstractDestination() {
        // These overrides run before any subclass field initializers, so values they assign to
        // subclass fields declared with initializers are overwritten afterwards.
        initClassName();
        initSettings();
        initCapabilities();
    }

    /*--------------------------------------------------------------------*/

    public AbstractDestination cloneDestination() throws CloneNotSupportedException {
        return (AbstractDestination) super.clone();
    }

    /*--------------------------------------------------------------------*/

    protected abstract void initClassName();

    protected abstract void initSettings();

    protected abstract void initCapabilities();

    /*--------------------------------------------------------------------*/

    @Override
    public Object clone() throws CloneNotSupportedException {
        return cloneDestination();
    }

    /*--------------------------------------------------------------------*/
}
