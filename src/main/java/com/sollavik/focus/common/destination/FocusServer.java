/*
 * A server destination that holds no natively supported formats: initSettings empties the set when
 * one exists and leaves it null otherwise. Copy, cloneDestination and clone all route through
 * copyFocusServer, which casts the result of Destination.copy to this type.
 */
package com.sollavik.focus.common.destination;

public class FocusServer extends Destination {

	private static final long serialVersionUID = 1L;

	public FocusServer() { super();}
	
	@Override
    protected void initClassName() {className = "FocusServer";}
	
	protected void initSettings() {if (nativelySupportedFormats != null) {nativelySupportedFormats.clear();}}

    public FocusServer copyFocusServer() throws CloneNotSupportedException {
        return (FocusServer) super.copy();
    }

    @Override
    public Destination copy() throws CloneNotSupportedException {
        return copyFocusServer();
    }

    @Override
    public AbstractDestination cloneDestination() throws CloneNotSupportedException {
        return copyFocusServer();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copyFocusServer();
    }
}
