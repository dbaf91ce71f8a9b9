package com.zallador.common.resourceutilities.message;

/**
 * An interface that can be implemented by anyone who wants to supply detailed information about a failure to 
 * the users of the resource.
 * 
 */
public interface DetailedMessage
    extends Message {
    /**
     * Gets the details of this message.
     * @return the message details.
     */
    public String getDetails();
}
