/*
 * Rewrites SQL expression text so that each division's divisor becomes nullif(divisor,0), which
 * turns division by zero into NULL. verbDivisorZero scans left to right and copies quoted literals
 * unchanged. At each '/' it asks operandEnd for the divisor's extent. The divisor text is itself
 * rewritten recursively, so divisions nested inside it are handled too. matchParen, quoteEnd and
 * skipSpace are the shared scanners; each takes a start index and returns the index just past what
 * it consumed.
 */
package org.bi.util;

/**
 * SQL表达式工具
 */
public class SqlUtil {

	private SqlUtil() {
	}

	/**
	 * 除数为0处理：把表达式中每个除法 a/b 的除数改为 nullif(b,0)，除数为0时结果为NULL而不报错。
	 * 除数可以是字段（可带 schema. 前缀）、数字、函数调用、括号表达式，可带正负号；括号内的除法同样处理。
	 * 非0数字常量除数不改写；引号内的内容不处理；已是 nullif(...) 的除数不再包裹。
	 * 例：(A1+A2)/A3 → (A1+A2)/nullif(A3,0)；sum(a)/(b-c)/2 → sum(a)/nullif((b-c),0)/2
	 */
	public static String verbDivisorZero(String expression) {
		// Null, or text with no '/', is returned as the same object with no copying.
		if (null == expression || expression.indexOf('/') < 0) {
			return expression;
		}
		StringBuilder out = new StringBuilder(expression.length() + 16);
		int n = expression.length();
		int i = 0;
		while (i < n) {
			char c = expression.charAt(i);
			// A quoted literal is copied whole, so a '/' inside quotes is never treated as
			// division.
			if (c == '\'' || c == '"') {
				int end = quoteEnd(expression, i);
				out.append(expression, i, end);
				i = end;
			} else if (c == '/') {
				out.append('/');
				i++;
				int start = skipSpace(expression, i);
				int end = operandEnd(expression, start);
				// The '/' is already written and i points just past it. Any following whitespace
				// and characters are then copied by the normal loop.
				if (end <= start) {
					// 没有可识别的除数，原样保留
					continue;
				}
				// Copies the whitespace between '/' and the divisor unchanged.
				out.append(expression, i, start);
				String divisor = expression.substring(start, end);
				// For example, "x/2" is kept, "x/0" becomes "x/nullif(0,0)", and "x/nullif(y,0)"
				// is not wrapped again but its inside is still rewritten. In "sum(a)/(b-c)/2", the
				// first divisor "(b-c)" is wrapped and scanning resumes at the second '/', where
				// "2" is left alone.
				if (isNonZeroNumber(divisor) || divisor.toLowerCase().startsWith("nullif(")) {
					out.append(verbDivisorZero(divisor));
				} else {
					out.append("nullif(").append(verbDivisorZero(divisor)).append(",0)");
				}
				i = end;
			} else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}

	/**
	 * 除数的结束位置（不含）：[符号] ( 括号表达式 | 数字 | 标识符[.标识符][(参数)] )
	 */
	private static int operandEnd(String s, int start) {
		int n = s.length();
		int i = start;
		// A leading sign and the whitespace after it become part of the divisor text, so "-b" is
		// wrapped as nullif(-b,0).
		if (i < n && (s.charAt(i) == '-' || s.charAt(i) == '+')) {
			i = skipSpace(s, i + 1);
		}
		if (i >= n) {
			return start;
		}
		char c = s.charAt(i);
		if (c == '(') {
			return matchParen(s, i);
		}
		// A run of word characters, dots and double-quoted segments is one operand. This covers
		// schema."Col" and numbers such as 2.5, since digits and '.' are both accepted.
		if (c == '"' || isWordChar(c) || c == '.') {
			while (i < n) {
				char ch = s.charAt(i);
				if (ch == '"') {
					i = quoteEnd(s, i);
				} else if (isWordChar(ch) || ch == '.') {
					i++;
				} else {
					break;
				}
			}
			// 函数调用
			int next = skipSpace(s, i);
			if (next < n && s.charAt(next) == '(') {
				return matchParen(s, next);
			}
			return i;
		}
		// Any other character, such as '*', means there is no recognizable divisor.
		return start;
	}

	/** 与 s[open] 处左括号匹配的右括号之后的位置；不匹配时到串尾 */
	private static int matchParen(String s, int open) {
		// depth reaches 1 at the opening parenthesis and the scan stops when it returns to 0.
		// Parentheses inside quotes are skipped.
		int depth = 0;
		int i = open;
		int n = s.length();
		while (i < n) {
			char c = s.charAt(i);
			if (c == '\'' || c == '"') {
				i = quoteEnd(s, i);
				continue;
			}
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
				if (depth == 0) {
					return i + 1;
				}
			}
			i++;
		}
		return n;
	}

	/** 引号串结束之后的位置（两个连续引号视为转义） */
	private static int quoteEnd(String s, int start) {
		// A doubled quote inside the literal is an escape, so in 'it''s' the scan continues past
		// "''". An unterminated literal runs to the end of the string.
		char q = s.charAt(start);
		int i = start + 1;
		int n = s.length();
		while (i < n) {
			if (s.charAt(i) == q) {
				if (i + 1 < n && s.charAt(i + 1) == q) {
					i += 2;
					continue;
				}
				return i + 1;
			}
			i++;
		}
		return n;
	}

	private static int skipSpace(String s, int i) {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
			i++;
		}
		return i;
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '$';
	}

	private static boolean isNonZeroNumber(String s) {
		// Spaces are removed first, so "- 3" is read as -3. Zero forms such as "0.0" or "-0"
		// return false and still get wrapped.
		String text = s.replace(" ", "");
		if (!text.matches("[-+]?(\\d+(\\.\\d*)?|\\.\\d+)")) {
			return false;
		}
		return Double.parseDouble(text) != 0;
	}
}
