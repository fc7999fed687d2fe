/*
 * Turns a small JSON text into a Properties set: an object with one named array of {name, value}
 * objects becomes name=value entries. A hand-written JSONParser walks the text once. One CharStack
 * tracks nesting and quoting, a second collects the characters of the current token, and finished
 * pairs go into a JSONObject. setProperties then keeps only names with the given prefix, strips it
 * and lowercases the rest. Finally a tracelog entry is split into separate true flags, and parse
 * errors surface as IllegalArgumentException with the character offset.
 */
package com.ibm.ecm.util.viewone;

import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

import ji.server.navigator.NavigatorFacadeUtil;

public class ViewonePropertyBuilder {
	
    /**
     * Each call uses a fresh builder and parser, so no parse state is carried between calls.
     */
    public static Properties buildProperties(String jsonConfiguration, String prefix)
            throws IllegalArgumentException {
        ViewonePropertyBuilder build = new ViewonePropertyBuilder();
        return build._buildProperties(jsonConfiguration, prefix);

    }

    /**
     * Build properties from JSON string
     * 
     * @param jsonConfiguration
     * @param prefix only names starting with this prefix are kept, without it
     * @return Properties
     * @throws IllegalArgumentException
     */
    Properties _buildProperties(String jsonConfiguration, String prefix)
            throws IllegalArgumentException {

    	Properties properties = new Properties();

        JSONParser parser = new JSONParser();

        try {
            // A null input, or text with no colon outside a string, yields null and so an empty
            // set.
            JSONObject jsonObj = parser.parse(jsonConfiguration);

            if (jsonObj != null) {
                // Example: with prefix viewone., a pair named viewone.TraceNet=true becomes
                // tracenet=true; names lacking the exact prefix are dropped.
                jsonObj.setProperties(properties, prefix);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            // The stack trace is printed, then the error is rethrown unchecked with its position,
            // for example No parameter name specified at offset 42.
            throw new IllegalArgumentException(e.getMessage() + " at offset " + e.getErrorOffset());
        }
        
        // The check runs after prefix removal and lowercasing, so a configured name like
        // viewone.TraceLog matches.
        if (properties.containsKey("tracelog")) {
            // expand the trace list into individual flags set to true
            String traceVal = properties.getProperty("tracelog");
            properties.remove("tracelog");

            
            // Tokens split on bar, comma, semicolon or space; for example net|annotations yields
            // net=true and annotations=true, replacing existing keys of those names.
            StringTokenizer tok = new StringTokenizer(traceVal, "|,; ");
            while (tok.hasMoreTokens()) {
                properties.put(tok.nextToken(), "true");
            }
        }
        return properties;

    }

    /**
     * JSON Parser class for simple JSON objects
     */
    class JSONParser {
        final char escape = '\\';

        /**
         * Parse JSON string and return appropriate JSON collection
         * 
         * @param json JSON string object
         * @return JSONObject top level JSON object which contains all sub JSON
         *         object.
         * @throws ParseException
         */
        JSONObject parse(String json) throws ParseException {
            // parseStack holds the context: { or [ for an open object or array, a quote inside a
            // string, and a backslash after an escape inside a string. buffer holds the characters
            // of the current name or value.
            CharStack parseStack = new CharStack();
            CharStack buffer = new CharStack();

            char currentChar = '\0';
            char popChar = '\0';

            JSONObject jsonObj = null;

            if (json == null) {
                // no jsonObj found
                return jsonObj;
            }

            int jsonLength = json.length();
            String name = null;
            String parameterName = null;
            String parameterValue = null;

            for (int i = 0; i < jsonLength; i++) {

                // peek gives the NUL char on an empty stack, which is the context seen before the
                // first brace.
                popChar = parseStack.peek();
                currentChar = json.charAt(i);

                    switch (currentChar) {
                        case ' ': // spaces
                            if (popChar == '"') {
                                // Quoted spaces
                                buffer.push(currentChar);
                                break;
                            }
                            if (popChar != '"') {
                                break;
                            }
                        // Outside a string, ] falls through to the comma handling, which commits
                        // the last pair of the array.
                        case ']':
                            if (popChar == '"') {
                                // Quoted end array
                                buffer.push(currentChar);
                                break;
                            }
                        case ',': { //Break next property
                            if (popChar == '"') {
                                // Quoted ','
                                buffer.push(currentChar);
                                break;
                            }
                            
                            // At array level, a comma or ] completes one name/value pair. A
                            // missing value is stored as "", and a missing name throws unless
                            // nothing is pending at ].
                            if (popChar == '[') {
                            	if (currentChar == ']' && parameterName == null
                            			&& parameterValue == null) {
                            		// empty array or nothing pending
                            		break;
                            	}
                            	//add name and val
                            	if (parameterName == null) {
                                    throw new ParseException(
                                            "No parameter name specified", i);
                            	}
                            	// jsonObj is set here because [ is only pushed after the top-level
                            	// name has created it.
                            	if (parameterValue == null) {
                            		jsonObj.addValue(parameterName, "");
                            	}
                            	else {
                            		// A later pair with the same name replaces the earlier one in
                            		// the map.
                            		jsonObj.addValue(parameterName,
                            			parameterValue);
                            	}
                            	//reset name and value
                            	name = null;
                            	parameterName = null;
                            	parameterValue = null;
                            	break;
                            }
                            else 
                            if (popChar == '{') {
                            	// Inside an object a comma closes one member: the buffer holds its
                            	// value, stored as parameterName or parameterValue according to
                            	// the lowercased member name. Any other member name aborts the
                            	// parse.
                            	if ("name"
                                        .equals(NavigatorFacadeUtil.toLowerCase(name))) {
                            		parameterName = buffer.getValue();
                            	}
                            	else if ("value"
                                        .equals(NavigatorFacadeUtil.toLowerCase(name))) {
                            		parameterValue = buffer.getValue();
                            	}
                            	else {
                            		throw new ParseException(
                                    		"Invalid JSON property found", i);
                            	}
                            	buffer.reset();
                            	break;
                            }
                            
                            // In any other context, such as before the first brace, the comma is
                            // ignored.
                            break;
                        }
                        case '}': {
                            if (popChar == '"') {
                                // Quoted end object
                                buffer.push(currentChar);
                                break;
                            }
                            // Closing an object stores its last member as a comma would, except
                            // that an unknown member name is ignored here rather than rejected.
                            if (popChar == '{') {
                            	// end embedded object
                            	popChar = parseStack.pop();
                            	// An empty stack after the pop means the outermost object closed
                            	// with no array open, as in {"cfg":"x"}; the object then has no
                            	// pairs.
                            	if (parseStack.isEmpty()) {
                            		// end of the top-level object
                            		break;
                            	}
                            	// store the pending name or value
                            	if ("name"
                                        .equals(NavigatorFacadeUtil.toLowerCase(name))) {
                            		parameterName = buffer.getValue();
                            	}
                            	else if ("value"
                                        .equals(NavigatorFacadeUtil.toLowerCase(name))) {
                            		parameterValue = buffer
                            			.getValue();
                            	}
                            	buffer.reset();
                            	break;
                            }
                            // The document's final brace lands here, because ] does not pop the [;
                            // it is accepted once the top-level object exists.
                            if (popChar == '[') {
                            	if (jsonObj == null) {
	                                throw new ParseException(
	                                        "Invalid [ location", i);
	                            }
                            	break;
                            }
                            // A closing brace with no open context, or right after a backslash, is
                            // rejected.
                            throw new ParseException("Invalid } location", i);
                        }
                        // Outside a string, a quote may only start a string directly inside an
                        // object; in an array or at the top it throws. After a backslash it adds a
                        // literal quote.
                        case '"': { //quoted string
                            if (popChar == '\\') {
                                // escaped quotation mark - add to buffer
                                buffer.push(currentChar);
                                parseStack.pop();
                            } else if (popChar == '"') {
                                // end of quoted string
                                parseStack.pop();
                            } else if (popChar == '{') {
                                // begin quoted string
                                parseStack.push(currentChar);
                            } else {
                                throw new ParseException(
                                        "Invalid quotation mark location", i);
                            }
                            break;
                        }
                        // A backslash may start an escape inside a string, or complete one, which
                        // adds a single backslash; anywhere else it throws.
                        case '\\': {
                            if (popChar == '\\') {
                                // escaped escape - add escape char to buffer
                                buffer.push(currentChar);
                                parseStack.pop();
                            } else if (popChar == '"') {
                                // new escape sequence
                                parseStack.push(currentChar);
                            } else {
                                throw new ParseException("Unexpected \\", i);
                            }
                            break;
                        }
                        case '\n':
                        case '\f':
                        case '\r':
                        // Newline, form feed, carriage return and tab are kept inside strings and
                        // dropped elsewhere.
                        case '\t': {
                            if (popChar == '"') {
                                // Quoted ctrl character
                                buffer.push(currentChar);
                                break;
                            }
                            // IGNORE CTRL characters while in tag
                            break;
                        }
                        case '{': {
                            if (popChar == '"') {
                                buffer.push(currentChar);
                                break;
                            }
                            // Outside a string, { opens an object context; the first one is the
                            // top level, later ones are array elements.
                            parseStack.push(currentChar);
                            break;
                        }
                        case '[': {
                            if (popChar == '"') {
                                buffer.push(currentChar);
                                break;
                            }
                            // An array is allowed only after the top-level name, once the colon
                            // has created the JSONObject.
                            if (jsonObj == null) {
                                throw new ParseException(
                                        "Invalid [ location", i);
                            }
                            parseStack.push(currentChar);
                            break;
                        }
                        case ':': {
                            if (popChar == '"') {
                                buffer.push(currentChar);
                                break;
                            }
                            // Outside a string, a colon ends a member name; the first name in the
                            // text names the JSONObject itself and is then cleared, so it is not
                            // handled as a member.
                            name = buffer.getValue();
                            buffer.reset();
                            if (jsonObj == null) {
                            	jsonObj = new JSONObject(name);
                            	name = null;
                            }
                            
                            break;
                        }
                        default: {
                            if (popChar == '\\') {
                                // default case - escape not followed by
                                // one of the valid escaped characters
                                throw new ParseException(
                                        "Invalid escape sequence", i);
                            }
                            // NON-RESERVED CHARACTERS
                            // Ctrl chars - ignore
                            if (currentChar > 0x1F) {
                                // Ordinary characters are collected in any context, so unquoted
                                // values such as 12 or true are kept as text; other control
                                // characters below 0x20 are dropped even inside strings.
                                buffer.push(currentChar);
                            }
                            break; //end default
                        } //end case "default"
                    } // end switch
            }
            return jsonObj;
        }

    }

    /**
     * Wrapper object for the JSON elements, property name=value
     */
    class JSONObject {
        // current name
        String name;
        // mapped values
        HashMap valueMap;

        /**
         * name holds the top-level member name, and valueMap maps each pair's name to its value.
         */
        JSONObject(String name) {
            this.name = name;
            valueMap = new HashMap();
        }

        void addValue(String name, String value) {
            valueMap.put(name, value);
        }

        String getValue(String name) {
            return (String) valueMap.get(name);
        }

        /**
         * The prefix test is case-sensitive and an empty prefix keeps every entry. Names differing
         * only in case collide after lowercasing, and which one wins depends on HashMap iteration
         * order.
         */
        void setProperties(Properties props, String prefix) {
            Iterator iter = valueMap.keySet().iterator();
            String key = null;
            String realKey = null;
            while (iter.hasNext()) {
                key = (String) iter.next();
                if (key.startsWith(prefix)) {
                    realKey = key.substring(prefix.length());
                    props.put(NavigatorFacadeUtil.toLowerCase(realKey), valueMap.get(key));
                }
            }
        }
    }

    /**
     * Growable char stack used both for parse context and as a text buffer. Capacity starts at 50
     * and grows by 50 when full: the 51st push copies into a 100-slot array.
     */
    class CharStack {
        private char[] stackArray = new char[50];
        private int index = -1;

        void push(char val) {
            if (index + 1 == stackArray.length) {
                char[] newStackArray = new char[stackArray.length + 50];
                System.arraycopy(stackArray, 0, newStackArray, 0,
                        stackArray.length);
                stackArray = newStackArray;
            }
            stackArray[++index] = val;

        }

        char peek() {
            if (index == -1) {
                return '\0';
            }
            return stackArray[index];
        }

        /**
         * Reads depth entries below the top, so peek(0) equals peek(); a negative depth gives the
         * NUL char.
         */
        char peek(int depth) {
            int testIndex = index - depth;
            if (depth >= 0) {
                return stackArray[testIndex];
            }
            return '\0';
        }

        /**
         * There is no empty check; every caller pops only after peek showed a matching context
         * character.
         */
        char pop() {
            return stackArray[index--];
        }

        /**
         * Only the index moves, so the array and its grown capacity are reused for the next token.
         */
        void reset() {
            index = -1;
        }

        boolean isEmpty() {
            return (index == -1);
        }

        /**
         * Copies from bottom to top, which for the token buffer is the order the characters were
         * pushed; an empty stack gives an empty string.
         */
        String getValue() {
        	char[] valueArr = new char[index+1];
        	System.arraycopy(stackArray, 0, valueArr, 0, valueArr.length);
        	return new String(valueArr);
        }
        /**
         * Delegates to getValue, so the buffer prints as its current text.
         */
        public String toString() {
        	return getValue();
        }
    }

}
