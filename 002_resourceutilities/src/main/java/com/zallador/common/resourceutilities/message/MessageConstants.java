package com.zallador.common.resourceutilities.message;

/**
 * Constants used for writing and reading messages to and from XML.
 */
public interface MessageConstants {
    /** The tag name for a message element */
    public static final String MESSAGE_TAG_NAME = "message";

    /** The tag name for a code element */
    public static final String CODE_TAG_NAME = "code";

    /** The tag name for a title element */
    public static final String TITLE_TAG_NAME = "title";

    /** The tag name for a content element */
    public static final String CONTENT_TAG_NAME = "content";

    /** The tag name for an explain element */
    public static final String EXPLANATION_TAG_NAME = "explanation";

    /** The tag name for an action element */
    public static final String ACTION_TAG_NAME = "action";

    /** The tag name for a help ID name element */
    public static final String HELP_ID_TAG_NAME = "help-id";

	/** The tag name for details */
	public static final String DETAILS_TAG_NAME = "details";


    /** The suffix for a title */
    public static final String TITLE_SUFFIX = "_TITLE";

    /** The suffix for an explain element */
    public static final String EXPLANATION_SUFFIX = "_EXPLANATION";

    /** The suffix for an explanation title element */
    public static final String EXPLANATION_TITLE_SUFFIX = "_EXPLANATION_TITLE";

    /** The suffix for an action element */
    public static final String ACTION_SUFFIX = "_ACTION";

    /** The suffix for an action title element */
    public static final String ACTION_TITLE_SUFFIX = "_ACTION_TITLE";

    /** The suffix for a help ID name element */
    public static final String HELP_ID_SUFFIX = "_HELP_ID";
}
