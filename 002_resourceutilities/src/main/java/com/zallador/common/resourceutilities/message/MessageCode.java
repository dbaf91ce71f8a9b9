package com.zallador.common.resourceutilities.message;

/**
 * A code used to identify a message uniquely.
 */
public class MessageCode {
    /**
     * Creates a <code>MessageCode</code> using its parts.
     * @param productIdentifier the product identifier.
     * @param componentIdentifier the component identifier.
     * @param severity the severity.
     * @param number the number.
     */
    public MessageCode(
        String productIdentifier,
        String componentIdentifier,
        Severity severity,
        String number)
        throws IllegalArgumentException {
        // Every part is validated before any field is set, so a bad part throws
        // IllegalArgumentException and no object is built.
        checkProductIdentifier(productIdentifier);
        checkComponentIdentifier(componentIdentifier);
        checkSeverity(severity);
        checkNumber(number);

        this.productIdentifier = productIdentifier;
        this.componentIdentifier = componentIdentifier;
        this.severity = severity;
        this.number = number;
    }
    
    /**
     * Creates a <code>MessageCode</code> from a <code>String</code> of the form
     * <code>PPPCCSxxxx</code> where
     * the value of <code>PPP</code> represents the product identifier,
     * <code>CC</code> the component identifier,
     * <code>S</code> the severity of the message code and
     * <code>xxxx</code> a unique number for that message.
     * @param code A <code>String</code> of the form <code>PPPCCSxxxx</code>.
     */
    public MessageCode(String code)
        throws IllegalArgumentException {
        // The string must have exactly 3+2+1+4 = 10 characters; null or any other length is
        // rejected before parsing.
        if (code == null || code.length() != PRODUCT_IDENTIFIER_LENGTH + COMPONENT_IDENTIFIER_LENGTH +
                        SEVERITY_LENGTH + NUMBER_LENGTH){
            throw new IllegalArgumentException(FORMAT_MISMATCH + code);
        }

        RuntimeException _exception = null;

        try{
            this.productIdentifier = code.substring(
                PRODUCT_IDENTIFIER_INDEX, PRODUCT_IDENTIFIER_INDEX + PRODUCT_IDENTIFIER_LENGTH);
            this.componentIdentifier = code.substring(
                COMPONENT_IDENTIFIER_INDEX, COMPONENT_IDENTIFIER_INDEX + COMPONENT_IDENTIFIER_LENGTH);
            // Returns null for an unknown severity character; checkSeverity below turns that null
            // into IllegalArgumentException.
            this.severity = Severity.getSeverityForCodeChar(code.charAt(SEVERITY_CHAR_INDEX));
            this.number = code.substring(NUMBER_INDEX, NUMBER_INDEX + NUMBER_LENGTH);
        }catch (NullPointerException _npe){
            _exception = _npe;
        }catch (NumberFormatException _nfe){
            _exception = _nfe;
        }catch (IndexOutOfBoundsException _iobe){
            _exception = _iobe;
        }

        // Any parsing failure is reported as the same format mismatch, after printing the original
        // stack trace.
        if (_exception != null){
            _exception.printStackTrace();
            throw new IllegalArgumentException(FORMAT_MISMATCH + code);
        }
        
        // Check tokens of MessageCode
        checkProductIdentifier(this.productIdentifier);
        checkComponentIdentifier(this.componentIdentifier);
        checkSeverity(this.severity);
        checkNumber(this.number);
    }

    /**
     * Checks if the product identifier is a valid <code>String</code>.
     * @param productIdentifier the product identifier <code>String</code> to check.
     */
    public static void checkProductIdentifier(String productIdentifier)
        throws IllegalArgumentException {
        if (productIdentifier == null || productIdentifier.length() != PRODUCT_IDENTIFIER_LENGTH){
            throw new IllegalArgumentException(PRODUCT_IDENTIFIER_MISMATCH + productIdentifier);
        }

        for (int _i = 0; _i < productIdentifier.length(); _i++){
            // Product must be three upper-case letters; digits are rejected here, unlike in the
            // component identifier.
            if (!Character.isLetter(productIdentifier.charAt(_i)) ||
                !Character.isUpperCase(productIdentifier.charAt(_i))){
                throw new IllegalArgumentException(PRODUCT_IDENTIFIER_MISMATCH + productIdentifier);
            }
        }
    }

    /**
     * Checks if the component identifier is a valid <code>String</code>.
     * @param componentIdentifier the component identifier <code>String</code> to check.
     */
    public static void checkComponentIdentifier(String componentIdentifier)
        throws IllegalArgumentException {
        if (componentIdentifier == null || componentIdentifier.length() != COMPONENT_IDENTIFIER_LENGTH){
            throw new IllegalArgumentException(COMPONENT_IDENTIFIER_MISMATCH + componentIdentifier);
        }

        for (int _i = 0; _i < componentIdentifier.length(); _i++){
            // Each component character must be a digit or an upper-case letter, e.g. "A1" passes,
            // "a1" fails.
            if (!Character.isDigit(componentIdentifier.charAt(_i)) &&
                (!Character.isLetter(componentIdentifier.charAt(_i)) ||
                !Character.isUpperCase(componentIdentifier.charAt(_i)))){
                throw new IllegalArgumentException(COMPONENT_IDENTIFIER_MISMATCH + componentIdentifier);
            }
        }
    }

    /**
     * Checks if the severity is a valid <code>Severity</code>.
     * @param severity the severity to check.
     */
    public static void checkSeverity(Severity severity)
        throws IllegalArgumentException {
        if (severity == null){
            throw new IllegalArgumentException(SEVERITY_MISMATCH);
        }        
    }

    /**
     * Checks if the number is a valid <code>String</code>.
     * @param number the number <code>String</code> to check.
     */
    public static void checkNumber(String number)
        throws IllegalArgumentException {
        if (number == null || number.length() != NUMBER_LENGTH){
                throw new IllegalArgumentException(NUMBER_MISMATCH + number);
        }

        for (int _i = 0; _i < number.length(); _i++){
            // Character.isDigit also accepts non-ASCII digits, so the check is by Unicode digit,
            // not only 0-9.
            if (!Character.isDigit(number.charAt(_i))){
                throw new IllegalArgumentException(NUMBER_MISMATCH + number);
            }
        }
    }

    /**
     * Gets the product identifier of this message code.
     * @return the product identifier.
     */
    public String getProductIdentifier(){
    	return this.productIdentifier;
    }

    /**
     * Gets the component identifier of this message code.
     * @return the component identifier.
     */
    public String getComponentIdentifier(){
    	return this.componentIdentifier;
    }

    /**
     * Gets the severity of this message code.
     * @return the severity.
     */
    public Severity getSeverity(){
    	return this.severity;
    }

    /**
     * Gets the number of this message code.
     * @return the number.
     */
    public String getNumber(){
    	return this.number;
    }

    /**
     * Gets the <code>String</code> representation of this <code>MessageCode</code>.
     * @return the <code>String</code> representation of this <code>MessageCode</code>
     */    
    public String toString() {
        // The string is built once and cached; this holds because the fields are set only in the
        // constructors.
        if (this.stringRepresentation == null){
            StringBuffer _buffer = new StringBuffer(getProductIdentifier());
            _buffer.append(getComponentIdentifier());
            // Severity is written as its code character, the first letter of its name, e.g. ERROR
            // gives 'E'.
            _buffer.append(getSeverity().getCodeChar());
            _buffer.append(getNumber());
            this.stringRepresentation = _buffer.toString();
        }

        return this.stringRepresentation;
    }

    /**
     * Checks whether this <code>MessageCode</code> equals to the given object.
     * @param object the <code>Object</code> to check.
     * @return true if this <code>MessageCode</code> equals to the given object.
     */    
    public boolean equals(Object object) {
        boolean _result = false;
        
        if (object instanceof MessageCode){
            MessageCode _messageCode = (MessageCode)object;
            // The non-short-circuit & evaluates every comparison; all four parts must match.
            _result = getProductIdentifier().equals(_messageCode.getProductIdentifier()) &
                      getComponentIdentifier().equals(_messageCode.getComponentIdentifier()) &
                      getSeverity().equals(_messageCode.getSeverity()) &
                      getNumber().equals(_messageCode.getNumber()); 
        }
        
        return _result;    
    }

    /**
     * Gets the hash value of this <code>MessageCode</code>
     */    
    public int hashCode() {
        // Uses the same four parts as equals, so equal codes get equal hashes.
        return getProductIdentifier().hashCode() + 7 * getComponentIdentifier().hashCode() +
               13 * getSeverity().hashCode() + 17 * getNumber().hashCode();
    }


    /** Error message used during exceptions. */
    public static final String FORMAT_MISMATCH = "Code string has not expected format 'PPPCCSxxxx': ";

    /** Error message used during exceptions. */
    public static final String PRODUCT_IDENTIFIER_MISMATCH = "Product identifier string must be a three letter String: ";
    
    /** Error message used during exceptions. */
    public static final String COMPONENT_IDENTIFIER_MISMATCH = "Component identifier string must be a two letter String: ";
    
    /** Error message used during exceptions. */
    public static final String SEVERITY_MISMATCH = "Severity must not be null";

    /** Error message used during exceptions. */
    public static final String NUMBER_MISMATCH = "Number string must be a four digit String: ";

    /** The length of the product identifier */
    private static final int PRODUCT_IDENTIFIER_LENGTH = 3;

    /** The length of the component identifier */
    private static final int COMPONENT_IDENTIFIER_LENGTH = 2;

    /** The length of the severity */
    private static final int SEVERITY_LENGTH = 1;

    /** The length of the number */
    private static final int NUMBER_LENGTH = 4;

    /** The index of the product identifier */
    private static final int PRODUCT_IDENTIFIER_INDEX = 0;

    /** The index of the component identifier */
    private static final int COMPONENT_IDENTIFIER_INDEX = PRODUCT_IDENTIFIER_LENGTH;

    /** The index of the severity character */
    private static final int SEVERITY_CHAR_INDEX = PRODUCT_IDENTIFIER_LENGTH + COMPONENT_IDENTIFIER_LENGTH;

    /** The index of the number */
    private static final int NUMBER_INDEX = PRODUCT_IDENTIFIER_LENGTH + COMPONENT_IDENTIFIER_LENGTH + SEVERITY_LENGTH;

    /** The product identifier of this message code. */
    protected String productIdentifier = null;

    /** The component identifier of this message code. */
    protected String componentIdentifier = null;

    /** The severity of this message code. */
    protected Severity severity = null;

    /** The number of this message code. */
    protected String number = null;

    /** The string representation of this <code>MessageCode</code> object */
    protected String stringRepresentation = null;

    /**
     * Severities indicate the severity of a failure.
     * The class Severity is a collection of all specified
     * <code>com.zallador.common.resourceutilities.message.MessageCode.Severity</code> instances.
     */
    public static class Severity
        implements Comparable {
        /** Information */
        public static final Severity INFORMATION = new Severity(0, "Information");

        /** Question */
        public static final Severity QUESTION = new Severity(1, "Question");

        /** Warning */
        public static final Severity WARNING = new Severity(2, "Warning");

        /** Error */
        public static final Severity ERROR = new Severity(3, "Error");

        /** Critical */
        public static final Severity CRITICAL = new Severity(4, "Critical");

        /** A list of all severities */
        protected static Severity[] severities = {
                                                    INFORMATION, QUESTION, WARNING, ERROR, CRITICAL
                                                };

        /** The level of this severity. */
        protected int level = 0;

        /** The name of this severity. */
        protected String name = null;

        /** The string representation of this Severity object */
        protected String stringRepresentation = null;


        /**
         * Creates a severity using its parts.
         * @param level the severity level.
         * @param name the severity name.
         */
        private Severity(int level, String name) {
            this.level = level;
            this.name = name;
        }

        /**
         * Gets the level of this severity.
         * @return the level.
         */
        public int getLevel(){
        	return this.level;
        }

        /**
         * Gets the name of this severity.
         * @return the name.
         */
        public String getName(){
        	return this.name;
        }

        /**
         * Gets the character that represents this severity.
         * @return the code character.
         */
        public char getCodeChar(){
        	// Code characters come from the first letter of the name; the five names start with
        	// distinct letters (I, Q, W, E, C), which keeps the lookup unique.
        	return getName().charAt(0);
        }

        /**
         * Compares this severity with the specified object for order.
         * Returns a negative integer, zero, or a positive integer as this object is less than,
         * equal to, or greater than the specified object.
         * @param object the object to be compared.
         * @return a negative integer, zero, or a positive integer as this object is less than,
         * equal to, or greater than the specified object.
         */
        public int compareTo(Object object)
            throws ClassCastException {
            // Orders by level; the subtraction cannot overflow since levels lie in 0 to 4. A
            // non-Severity argument throws ClassCastException.
            return getLevel() - ((Severity)object).getLevel();
        }

        /**
         * Checks whether this <code>Severity</code> equals to the given object.
         * @param object the <code>Object</code> to check.
         * @return true if this <code>Severity</code> equals to the given object.
         */    
        public boolean equals(Object object) {
            boolean _result = false;
        
            if (object instanceof Severity){
                // Equality is by level alone, matching hashCode, which returns the level.
                _result = getLevel() == ((Severity)object).getLevel();
            }
        
            return _result;    
        }

        /**
         * Gets the hash value of this <code>Severity</code>
         */    
        public int hashCode() {
            return this.level;
        }

        /**
         * Gets the <code>String</code> representation of this severity.
         * @return The <code>String</code> representation.
         */
        public String toString(){
            if (this.stringRepresentation == null){
                StringBuffer _buffer = new StringBuffer("Severity[");
                _buffer.append(getName());
                _buffer.append("]");
                this.stringRepresentation = _buffer.toString();
            }

            return this.stringRepresentation;
        }

        /**
         * Gets an array containing all the severities.
         * @return an array of all severities.
         */
        public static Severity[] getSeverities(){
            // Returns the shared array itself, so a caller writing into it changes the lookup in
            // getSeverityForCodeChar.
            return Severity.severities;
        }

        /**
         * Gets a severity corresponding to the given character which represents a severity.
         * @param codeChar the severity character.
         * @return the corresponding severity, or null if none was found.
         */
        public static Severity getSeverityForCodeChar(char codeChar){
            Severity _severity = null;
            Severity[] _severities = Severity.getSeverities();

            // Stops at the first severity whose code character matches; leaves null if none does.
            for (int _i = 0; _severity == null & _i < _severities.length; _i++){
                if (_severities[_i].getCodeChar() == codeChar){
                    _severity = _severities[_i];
                }
            }

            return _severity;
        }
    }
    
}
