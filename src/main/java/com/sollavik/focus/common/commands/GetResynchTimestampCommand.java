/*
 * Reports a resynchronization timestamp once credentials validate, in plain or XML form. A
 * listener core returns the job store's getResynchTimestamp() value and every other core returns
 * 0. getRequestString builds the matching client request carrying the command ID, user name and
 * password.
 */
package com.sollavik.focus.common.commands;

import com.sollavik.focus.common.AppEnvironment;
import com.sollavik.focus.common.Credentials;
import com.sollavik.focus.common.PJAFileWriterLocator;
import com.sollavik.focus.common.log.Level;
import com.sollavik.focus.common.log.Logger;

public class GetResynchTimestampCommand extends FocusCommand{
    public GetResynchTimestampCommand(){
        super();
    }
    public GetResynchTimestampCommand(Credentials creds){
        super(creds);
    }

//    ***************************
//    ******* Member Methods *******
//    ***************************

    @Override
    protected void processPlain(){
        Logger.log(Level.FINER,"This is GetResynchTimestampCommand.process()");
        StringBuilder buffer = new StringBuilder();
        if(validateCredentials())
        {
            buffer.append("return_code=0");
            buffer.append("?timestamp=");
            // For example, a core that is not a listener replies return_code=0?timestamp=0.
            buffer.append(AppEnvironment.isListenerCore() ? PJAFileWriterLocator.getPJAFileWriter().getResynchTimestamp() : 0);
        }
        else
        {
        	// The denial replaces the buffer entirely, so the reply holds only the configured
        	// permission-denied text.
        	buffer = new StringBuilder(AppEnvironment.getConfigObject("FAPIPermissionDenied").toPlainResponse());
        }
        this.responseString = buffer.toString();
        Logger.log(Level.FINER,"process() returning: "+this.responseString);
    }

    @Override
    protected void processXML(){
        Logger.log(Level.FINER,"This is GetResynchTimestampCommand.processXML()");
        StringBuilder buffer = new StringBuilder(256);

        buffer.append("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>\r\n");

        if(this.validateCredentials())
        {
            Logger.log(Level.FINER,"validateCredentials() is OK");
            buffer.append("<");
            buffer.append(this.commandName);
            buffer.append(" ");
            buffer.append(this.getServerVersionAttribute());
            buffer.append(" returnCode=\"0\">");
            buffer.append("\r\n");

            // Both branches emit a single timestamp element, so clients read the same shape
            // whatever the core type.
            if(AppEnvironment.isListenerCore())
            {
            	buffer.append("  <timestamp>");
            	buffer.append(PJAFileWriterLocator.getPJAFileWriter().getResynchTimestamp());
            	buffer.append("</timestamp>");
                buffer.append("\r\n");
            }
            else
            {
                buffer.append("  <timestamp>0</timestamp>");
                buffer.append("\r\n");
            }
            buffer.append("</");
            buffer.append(this.commandName);
            buffer.append(">");
        }
        else
        {
            Logger.log(Level.FINER,"validateCredentials() is !OK");
            // Unlike processPlain, the error element follows the XML declaration already in the
            // buffer.
            this.addErrorResponseXML(this.commandName, "FAPIPermissionDenied", buffer);
        }

        this.responseString = buffer.toString();
        Logger.log(Level.FINER,"processXML() returning: "+this.responseString);
    }

    @Override
    public String getRequestString(){
        this.setCommandID();
        StringBuilder buffer = new StringBuilder(1024);
        buffer.append("fcsAPIfunc=" + this.commandName);
        buffer.append(this.appendParameter("clientSWVer", this.serverVersion));
        buffer.append(this.appendParameter("commandID", this.getCommandID().toString()));
        // Both credential fields are always appended here, with no check for empty values, after
        // passing through safeURLEncoder.
        buffer.append(this.appendParameter("userName",safeURLEncoder(this.credentials.username)));
        buffer.append(this.appendParameter("password",safeURLEncoder(this.credentials.password)));
        return buffer.toString();
    }

}
