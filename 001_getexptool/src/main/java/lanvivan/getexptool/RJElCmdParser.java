/*
 * Line-oriented tokenizer and command dispatcher. analyze reads the stream line by line, numbering
 * lines from 1 and skipping empty ones. analyzeLine reads the first token; if it is an identifier
 * equal to column 0 of a row in the subclass's getCommandTable, it runs that row's CommandAction,
 * which consumes its own operands through nextToken and getToken. All scanner state is shared
 * across these calls: line, cursor current, one-character lookahead nextC, last token text and
 * kind. getC must therefore be primed before the first nextToken on each line. Characters outside
 * Basic Latin raise a ParseException, except inside quoted literals and semicolon comments.
 */
package lanvivan.getexptool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;

public class RJElCmdParser 
	   implements RJElMsgID {
	
	public static final char TK_LT = '<';
	public static final char TK_GT = '>';
	public static final char TK_PLUS = '+';
	public static final char TK_MINUS = '-';
	public static final char TK_SLASH = '/';
	public static final char TK_BACKSLASH = '\\';
	public static final char TK_ASTER = '*';
	public static final char TK_EQUAL = '=';
	public static final char TK_SHARP = '#';
	public static final char TK_DQUOTE = '"';
	public static final char TK_SEMICOLON = ';';
	public static final char TK_COLON = ':';
	public static final char TK_PERIOD = '.';
	public static final char TK_COMMA = ',';
	
	public static final char TK_SPACE = ' ';
	/**
	 * getC returns this value past the end of the line, and it is the kind that stops the drain
	 * loops in analyzeLine.
	 */
	public static final char TK_EOL = '\0';
	
	/**
	 * Kinds for multi-character tokens. A single punctuation token uses the character itself as
	 * its kind.
	 */
	public static final char TK_ID = 'I';
	public static final char TK_LITERAL = 'L';
	
	/**
	 * Bit flags for getC: MD_PREVIEW reads without advancing current, and MD_ZENKAKU skips the
	 * Basic Latin check.
	 */
	public static final int MD_PREVIEW = 1;
	public static final int MD_ZENKAKU = 2;
	
	private String line;
	private int lineNumber = 0;
	
	private StringBuffer token;
	private char nextC;
	private int current;
	private char kind;
	
	
	protected void traceLine(String line) {
	}
	
	public void analyze(InputStream inputStream) 
	    	 throws  IOException,
	         		 ParseException {
		
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		try {
			lineNumber = 1;
			// Empty lines are not analyzed but are still counted, so getLineNumber matches the
			// file's own line numbers.
			while ((line = reader.readLine()) != null) {
				if (line.length() > 0) {
					analyzeLine();
				}
				lineNumber ++;
			}
		} finally {
			reader.close();
		}
		
		return;
	}
	
	
	protected void analyzeLine() throws ParseException {
		// Resets the cursor and loads the lookahead, because nextToken expects nextC to already
		// hold the first character.
		current = 0;
		nextC = getC();
		
		char tk = nextToken();
		if (tk == TK_ID) {
			String command = getToken();
			Object[][] commandTable = getCommandTable();
			for(int i = 0; i < commandTable.length; i ++) {
				// Command names are matched case-sensitively. An unknown identifier runs nothing,
				// and the rest of its line is drained below.
				if (command.equals(commandTable[i][0])) {
					((CommandAction)commandTable[i][2]).actionPerformed();
					break;
				}
			}
			
			while (getKind() != TK_EOL) {
				nextToken();
			}
		} else if (tk != TK_EOL) {
			while (getKind() != TK_EOL) {
				nextToken();
			}
		}
		
		return;
	}
	
	protected interface CommandAction {
	    public void actionPerformed() throws ParseException;
	}
	
	/**
	 * The base parser has no commands. analyzeLine reads the length of this result whenever a line
	 * starts with an identifier, so a subclass used on such input must return a table.
	 */
	protected Object[][] getCommandTable() {
		return null;
	}
	
	
	public String getLine() {
		return line;
	}
	
	/**
	 * Returns the text from the cursor onward. The lookahead in nextC has already been consumed
	 * and is not included.
	 */
	public String getRemain() {
		
		return line.substring(current);
	}
	
	public int getLineNumber() {
		return lineNumber;
	}
	
	
	public char getC() throws ParseException {
	    return getC(0);
	}
	
	
	public char getC(int md) throws ParseException {
		char retC = TK_EOL;
		// A negative cursor is treated as end of line.
		if (current < 0) return retC;
		
		if (current < line.length()) {
			retC = line.charAt(current);
			if ((md & MD_ZENKAKU) == 0) {
			    // Any character outside U+0000 to U+007F is reported through MSG_Character with
			    // that character.
			    if (!Character.UnicodeBlock.of(retC).equals(Character.UnicodeBlock.BASIC_LATIN))
			        throw RJElMessage.parseException(MSG_Character, String.valueOf(retC));
			}
		} else
			retC = TK_EOL;
		// current advances even past the end, so every further read keeps returning TK_EOL.
		if ((md & MD_PREVIEW) == 0) current ++;
		return retC;
		
	}
    
    /**
     * Forces end-of-line state so that getKind reports TK_EOL and the drain loops in analyzeLine
     * stop at once.
     */
    public void skipOperand(){
        kind = TK_EOL;
        current = line.length();
    }
	
	
	public char nextToken()
			 throws ParseException {
	    return nextToken(null);
	}
	
	public char nextToken(String extendTokenChar)
			 throws ParseException  {
		// nextToken skips leading whitespace. nextTokenS does not, so it can return a TK_SPACE
		// token.
		while (Character.isWhitespace(nextC)) {
			nextC = getC();
		}
		return nextTokenS(extendTokenChar);
	}
	

	
	public char nextTokenS()
	        throws ParseException{
	    return nextTokenS(null);
	}
	
	public char nextTokenS(String extendTokenChar)
			 throws ParseException {
		
		// ';' starts a comment that runs to the end of the line
		if (nextC == TK_SEMICOLON)
			for (nextC = getC(MD_ZENKAKU); nextC != TK_EOL; nextC = getC(MD_ZENKAKU));
		
		// After a comment nextC is TK_EOL, so only the final branch matches and the token kind
		// becomes TK_EOL.
		if (nextC == TK_DQUOTE) {
			nextC = getC();

			kind = TK_LITERAL;
			token = new StringBuffer();
			
			// An unterminated literal ends at end of line without error. Characters read with
			// MD_ZENKAKU inside it may be outside Basic Latin.
			while (nextC != TK_EOL && nextC != TK_DQUOTE) {

				if (nextC == TK_BACKSLASH) {
					//escape sequence
					nextC = getC(MD_ZENKAKU);
					// For example, \n becomes a newline, while \" and \\ yield the quote and the
					// backslash, because unknown escapes keep the character itself.
					nextC = getEscapedChar(nextC);
				}				
				
				token.append(nextC);
				nextC = getC(MD_ZENKAKU);
				
			}
			// Steps past the closing quote, or past end of line, so nextC holds the character
			// after the literal.
			nextC = getC();
			
		} else if (checkCharSet(nextC, extendTokenChar)) {
			kind = TK_ID;
			token = new StringBuffer();
	                        
			while(checkCharSet(nextC, extendTokenChar)) {
		        		token.append(nextC);
			        	nextC = getC();
	            			}
		                
		}  else if (Character.isWhitespace(nextC)) {        	
			kind = TK_SPACE;
			do {
				nextC = getC();
			} while (Character.isWhitespace(nextC));
		} else {
			// Any other character, including TK_EOL at line end, becomes a token whose kind is
			// that character.
			kind = nextC;
			nextC = getC();
		}
		
		return kind;
	}
	
	private boolean checkCharSet(char checkChar, String extendTokenChar) {
	    boolean ret = false;
	    // isLetterOrDigit also accepts non-ASCII letters, but outside quotes getC has already
	    // rejected them.
	    if (Character.isLetterOrDigit(checkChar)) ret = true;
	    else if (extendTokenChar != null) {
            for (int i = 0; i < extendTokenChar.length(); i ++) {
                    if (checkChar == extendTokenChar.charAt(i)) return true;
            }
	    }
	        
	        return ret;
	        
	}
	
	private char getEscapedChar(char escapedChar) {
		char retC = escapedChar;
		
		switch(escapedChar) {
		case 'b':
			retC = '\b';
			break;
		case 'f':
			retC = '\f';
			break;
		case 'n':
			retC = '\n';
			break;
		case 'r':
			retC = '\r';
			break;
		case 't':
			retC = '\t';
			break;
		case '0':
			retC = '\0';
			break;				
		}
		return retC;		
	}	



	/**
	 * Returns "" until the first literal or identifier is read. After a punctuation token it still
	 * returns the previous token's text, because token is only replaced by literals and
	 * identifiers.
	 */
	public String getToken() {
		
		String token_s = "";
		if (token != null) token_s = token.toString();
		return token_s;
		
	}
	
	public char getKind() {
		return kind;
	}
	
}
