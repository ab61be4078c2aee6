/*
 * Splits comma-separated text into rows of trimmed field strings, read one row at a time from a
 * character stream. CSVParser pulls tokens from a private Lexer, which reads one character at a
 * time with one character of lookahead. The Lexer reuses a single Token object and rewrites it on
 * each read. It produces field tokens and also end-of-row and end-of-input tokens. Double quotes
 * enclose a field, and a doubled quote inside one stands for a literal quote. Blank lines and
 * lines starting with '#' are skipped between rows.
 */
package com.torrazo.utilities.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class CSVParser {
	BufferedReader reader;
	Lexer lexer;

	private static enum TokenType {RECORD, INVALID, EOFILE, EORECORD, START};

	public CSVParser(Reader csvReader) {
		this.reader = new BufferedReader(csvReader);
		this.lexer = new Lexer(reader);
	}
	
	//Returns null at end of file.
	public List<String> getNextRow() throws IOException {
		this.lexer.readNextToken();
		Token currentToken = this.lexer.getCurrentToken();
		if (currentToken.getType() == TokenType.EOFILE) {
			return null;
		}
		
		List<String> row = new ArrayList<String>();
		while (currentToken.getType() == TokenType.RECORD) {
			// The content buffer is shared and is cleared by the next read, so it has to be copied
			// to a String here, before the lexer advances.
			row.add(currentToken.getContent().toString().trim());
			this.lexer.readNextToken();
			currentToken = this.lexer.getCurrentToken();
		}
		return row;
	}
	
	/**
	 * Reflects only the last token read. It becomes true once getNextRow has hit the end of input,
	 * even when that call still returned a row.
	 */
	public boolean atEndOfFile() {
		if (lexer.getCurrentToken().getType() == TokenType.EOFILE) {
			return true;
		} else {
			return false;
		}
	}
	
	public void close() throws IOException {
		reader.close();
	}

	private static class Token {
		private TokenType type;
		private StringBuffer content;
		
		public Token() {
			this.type = TokenType.START;
			this.content = new StringBuffer();
		}

		public void setType(TokenType type) {
			this.type = type;
		}
		
		TokenType getType() {
			return this.type;
		}
		
		StringBuffer getContent() {
			return this.content;
		}
		
		@Override
		public String toString() {
			return this.type.toString() + ':' + this.content.toString();
		}
	}

	private static class Lexer {
		private BufferedReader input;
		private Token frontToken;
		/**
		 * Integer.MAX_VALUE marks that nothing has been read yet, and -1 is end of input. nextChar
		 * holds a peeked character, which readNextChar hands out next while useNextChar is set.
		 */
		private int currentChar;
		private int nextChar;
		private boolean useNextChar;
		private boolean afterDelimiter; // a row that ends right after a ',' still has an empty last field

		public Lexer(BufferedReader input) {
			this.input = input;
			currentChar = Integer.MAX_VALUE;
			nextChar = Integer.MAX_VALUE;
			this.frontToken = new Token();
			useNextChar = false;
		}

		public Token getCurrentToken() {
			return this.frontToken;
		}

		public void readNextToken() throws IOException {
			// The first call primes currentChar, because every reader method expects it to hold
			// the next unconsumed character.
			if (this.currentChar == Integer.MAX_VALUE) {
				this.readNextChar();
			}
			
			this.readEndToken();

			if (this.frontToken.getType() != TokenType.EORECORD && this.frontToken.getType() != TokenType.EOFILE)  {
				this.readRecordToken();
			}
		}

		private void readEndToken() throws IOException {
			//readEndToken starts reading where this.currentChar is equal to the unread next character.
			TokenType prevTokenType = this.frontToken.getType();

			// Only at the start of input or after a row end are leading whitespace, blank lines
			// and comment lines skipped. Since newlines count as whitespace, several blank lines
			// are passed over in one loop.
			if (prevTokenType == TokenType.EORECORD || prevTokenType == TokenType.START) {
				//Skip any empty lines and lines that begin with # (comments)
				while (this.atWhiteSpace() || this.atCommentChar()) {
					if (this.atCommentChar()) {
						this.input.readLine();
					}
					this.readNextChar();
				}
				//This is set so that a record token will be read next.
				this.frontToken.setType(TokenType.INVALID);
			} else if (this.atEndOfLine() && !this.afterDelimiter) {
				this.frontToken.setType(TokenType.EORECORD);
				this.readNextChar();
				//If it's end of a line, there won't be anything else to read so just leave now.
				return;
			}

			if (this.atEndOfFile() && !this.afterDelimiter) {
				this.frontToken.setType(TokenType.EOFILE);
				return;
			}
		}

		private void readRecordToken() throws IOException {
			this.frontToken.setType(TokenType.RECORD);

			// Clearing the buffer is what makes the copy in getNextRow necessary.
			this.frontToken.getContent().setLength(0);

			while (this.atWhiteSpace() && !this.atEndOfLine() && !this.atEndOfFile()) {
				this.readNextChar();
			}

			if (this.atEncapsulatorChar()) {
				this.readEncapsulatedRecord();
			} else {
				this.readUnencapsulatedRecord();
			}

			this.afterDelimiter = this.atDelimiterChar();
			if (this.afterDelimiter) {
				this.readNextChar();
			}
		}

		private void readEncapsulatedRecord() throws IOException {
			//this.currentChar starts at the encapsulator. It must be read before the actual record can be read.
			this.readNextChar();

			boolean readingRecord = true;
			StringBuffer tokenContent = frontToken.getContent();

			while (readingRecord) {
				if (this.atEscapedChar()) {
					// Skips the first quote of a doubled pair and appends the second. For "a""b"
					// this gives the content a"b.
					this.readNextChar();
					tokenContent.append((char) this.currentChar);
				} else if (this.atEncapsulatorChar() || this.atEndOfFile()) {
					readingRecord = false;
				} else {
					tokenContent.append((char) this.currentChar);
				}
				// Runs after the closing quote as well, so reading continues past it. Trailing
				// spaces before the delimiter are then dropped.
				this.readNextChar();
			}

			while (this.atWhiteSpace() && !this.atEndOfLine()) {
				this.readNextChar();
			}
		}

		private void readUnencapsulatedRecord() throws IOException {
			//this.currentChar starts at the first char of the actual record, not the encapsulator.
			StringBuffer tokenContent = frontToken.getContent();

			while (!this.atDelimiterChar() && !this.atEndOfLine() && !this.atEndOfFile()) {
				tokenContent.append((char) this.currentChar);
				this.readNextChar();
			}
		}

		private void readNextChar() throws IOException {
			if (this.useNextChar) {
				this.useNextChar = false;
				this.currentChar = this.nextChar;
			} else {
				this.currentChar = this.input.read();
			}
		}

		private boolean atEscapedChar() throws IOException {
			boolean escapedChar = false;
			if (this.atEncapsulatorChar()) {
				if (!this.useNextChar) {
					this.nextChar = this.input.read();
					this.useNextChar = true;
				}
				if (this.nextChar == '"') {
					escapedChar = true;
				}
			}
			return escapedChar;
		}

		private boolean atEndOfLine() throws IOException {
			// A "\r\n" pair is turned into a single '\n' in currentChar. A lone '\r' leaves the
			// peeked character buffered, so the next readNextChar returns it.
			if (this.currentChar == '\r' ) {
				if (!this.useNextChar) {
					this.nextChar = input.read();
				}
				this.useNextChar = this.nextChar != '\n';
				if (!this.useNextChar) {
					this.currentChar = this.nextChar;
				}
			} 
			if (this.currentChar == '\n' || this.currentChar == '\r') {
				return true;
			} else {
				return false;
			}
		}

		private boolean atEndOfFile() {
			if (this.currentChar == -1) {
				return true;
			} else {
				return false;
			}
		}

		private boolean atWhiteSpace() {
			// Also true for '\n' and '\r'. That is why readRecordToken checks for the line end on
			// its own.
			return Character.isWhitespace((char) this.currentChar);
		}

		private boolean atCommentChar() {
			if (this.currentChar == '#') {
				return true;
			} else {
				return false;
			}
		}
		
		private boolean atDelimiterChar() {
			if (this.currentChar == ',') {
				return true;
			} else {
				return false;
			}
		}

		private boolean atEncapsulatorChar() {
			if (this.currentChar == '"') {
				return true;
			} else {
				return false;
			}
		}
	}

}
