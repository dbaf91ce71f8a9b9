/*
 * Builds a DOM tree from a message's fields, which subclasses supply through the abstract getters.
 * The no-argument toXML creates a new Document from a shared DocumentBuilder and passes it to
 * toXML(Document). That method appends a message element as the document root and adds one text
 * element for each non-null field. Explanation and action fields are grouped under their own
 * element, which appears only when its title or its content is non-null. When precondition
 * checking is enabled for this class, createElementWithText passes its null checks to
 * Precondition.check.
 */
package com.zallador.common.resourceutilities.message;

import com.zallador.common.instrumentation.contract.Postcondition;
import com.zallador.common.instrumentation.contract.Precondition;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractMessage
    implements Message, MessageConstants {

    public Document toXML()
        throws ParserConfigurationException {
        // Each call gets a fresh empty Document, so the message element below becomes its root.
        Document _result = getDocumentBuilder().newDocument();
        toXML(_result);
        return _result;
    }

    /**
     * Creates a XML representation of this <code>Message</code> object
     * in the given <code>Document</code> to allow an easy XML remoting.
     * 
     * @param document the <code>Document</code> that holds the structured
     * XML data of this <code>AbstractMessage</code> object.
     * @return the created message element.
     */
    public Element toXML(Document document) {
        Element _result = document.createElement(MessageConstants.MESSAGE_TAG_NAME);
        // The message element is made the document's root. A DOM Document accepts only one root
        // element, so the passed document must not already have one.
        document.appendChild(_result);

        // MessageCode.toString joins its parts, so product "ABC", component "12", severity ERROR
        // (code char 'E') and number "0001" give the text "ABC12E0001".
        if (getMessageCode() != null) {
            _result.appendChild(createElementWithText(document, MessageConstants.CODE_TAG_NAME,
                                                      this.getMessageCode().toString()));
        }

        if (getMessageTitle() != null) {
            _result.appendChild(createElementWithText(document, TITLE_TAG_NAME,
                                                      this.getMessageTitle()));
        }

        if (getMessageContent() != null) {
            _result.appendChild(createElementWithText(document, MessageConstants.CONTENT_TAG_NAME,
                                                      this.getMessageContent()));
        }

        // Only one field of a pair may be set. A null explanation title with content "x" yields an
        // explanation element holding just a content child.
        if (getExplanationTitle() != null || getExplanationContent() != null) {
            Node _explanationElement = document.createElement(MessageConstants.EXPLANATION_TAG_NAME);
            _result.appendChild(_explanationElement);

            if (getExplanationTitle() != null) {
                _explanationElement.appendChild(createElementWithText(document, TITLE_TAG_NAME,
                                                                      this.getExplanationTitle()));
            }

            if (getExplanationContent() != null) {
                _explanationElement.appendChild(createElementWithText(document, MessageConstants.CONTENT_TAG_NAME,
                                                                      this.getExplanationContent()));
            }
        }

        if (getActionTitle() != null || getActionContent() != null) {
            Node _actionElement = document.createElement(MessageConstants.ACTION_TAG_NAME);
            _result.appendChild(_actionElement);

            if (getActionTitle() != null) {
                _actionElement.appendChild(createElementWithText(document, TITLE_TAG_NAME,
                                                                 this.getActionTitle()));
            }

            if (getActionContent() != null) {
                _actionElement.appendChild(createElementWithText(document, MessageConstants.CONTENT_TAG_NAME,
                                                                 this.getActionContent()));
            }
        }

        if (getHelpID() != null) {
            _result.appendChild(createElementWithText(document, MessageConstants.HELP_ID_TAG_NAME,
                                                      this.getHelpID()));
        }

        return _result;
    }

    /**
     * The text must not be null. Every caller in toXML checks its getter for null first, so absent
     * fields produce no element rather than an empty one.
     */
    protected static Element createElementWithText(Document document, String tagName, String text) {
        if (AbstractMessage.PRE_CHECK) {
            Precondition.check("Parameter 'document' must not be null", document != null);
        }

        if (AbstractMessage.PRE_CHECK) {
            Precondition.check("Parameter 'tagName' must not be null", tagName != null);
        }

        if (AbstractMessage.PRE_CHECK) {
            Precondition.check("Parameter 'text' must not be null", text != null);
        }

        Element _result = document.createElement(tagName);
        _result.appendChild(document.createTextNode(text));
        return _result;
    }

    protected static DocumentBuilder getDocumentBuilder()
        throws ParserConfigurationException {
        // The builder is created on the first call and reused afterwards. A
        // ParserConfigurationException from the factory reaches the caller of toXML().
        if (AbstractMessage.documentBuilder == null) {
            AbstractMessage.documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        }

        return AbstractMessage.documentBuilder;
    }

    /**
     * The lazily created DocumentBuilder used to create new XML documents.
     */
    protected static DocumentBuilder documentBuilder = null;

    public abstract MessageCode getMessageCode();

    public abstract String getMessageTitle();

    public abstract String getMessageContent();

    public abstract String getExplanationTitle();

    public abstract String getExplanationContent();

    public abstract String getActionTitle();

    public abstract String getActionContent();

    public abstract String getHelpID();

    /** Whether preconditions should be checked. */
    private static final boolean PRE_CHECK = Precondition.isEnabled(AbstractMessage.class);

    /** Whether postconditions should be checked. */
    private static final boolean POST_CHECK = Postcondition.isEnabled(AbstractMessage.class);
}
