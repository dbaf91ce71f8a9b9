package com.zallador.common.resourceutilities.message;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Provides the information about a failure to the user of the resource.
 */
public interface Message {
    /**
     * Gets the message code of this message.
     * @return the message code.
     */
    public MessageCode getMessageCode();

    /**
     * Gets the title of this message.
     * @return the message title.
     */
    public String getMessageTitle();

    /**
     * Gets the content for this message.
     * @return the message content.
     */
    public String getMessageContent();

    /**
     * Gets the title of the explanation for this message.
     * @return the explanation title.
     */
    public String getExplanationTitle();

    /**
     * Gets the content of the explanation for this message.
     * @return the explanation content.
     */
    public String getExplanationContent();

    /**
     * Gets the title of the action for this message.
     * @return the action title.
     */
    public String getActionTitle();

    /**
     * Gets the content of the action for this message.
     * @return the action content.
     */
    public String getActionContent();

    /**
     * Gets the help ID of this message in the context of documentation.
     * @return the help ID.
     */
    public String getHelpID();

    /**
     * Creates an XML representation of this <code>Message</code> object in an XML <code>Document</code>.
     * @return An XML representation of this <code>Message</code> object in an XML <code>Document</code>.
     */
    public Document toXML()
        throws ParserConfigurationException;

    /**
     * Creates a XML representation of this <code>Message</code> object
     * in the given <code>Document</code> to allow an easy XML remoting.
     * @param document the <code>Document</code> that holds the structured
     * XML data of this <code>Message</code> object.
     */
    public Element toXML(Document document);
}
