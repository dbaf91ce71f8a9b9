package com.zallador.common.resourceutilities.message;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An abstract implementation of the <code>DetailedMessage</code> interface.
 * 
 */
public abstract class AbstractDetailedMessage
    extends AbstractMessage
    implements DetailedMessage {

    /**
     * Gets the details of this message.
     * @return the message details.
     */
    public String getDetails(){
    	return details;
    }

    /**
     * Stores the details of this message.
     * @param details the message details.
     */
    protected void setDetails(String details){
    	this.details = details;
    }

    /**
     * Creates the XML representation of this message in the given <code>Document</code>,
     * adding a details element if details are present.
     * 
     * @param doc the <code>Document</code> to create the message element in.
     * @return the created message element.
     */
    public Element toXML(Document doc) {
        // The base element is appended to the document root, so details become its last child,
        // after help-id.
        Element message = super.toXML(doc);

        // Details
        if (this.getDetails() != null){
            // Details are written only when not null; an empty string still yields an empty
            // details element.
            message.appendChild(createElementWithText(doc, DETAILS_TAG_NAME,
                    this.getDetails()));        
        }

        return message;
    }

    /** The details of this message. */
    protected String details = null;
}
