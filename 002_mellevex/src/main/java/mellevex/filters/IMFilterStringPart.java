package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.imsession.IMSession;
import mellevex.types.string.IMTypePN;
import mellevex.util.Helper;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class IMFilterStringPart {

    /**
     * Escaped characters from this set cannot be expressed in a QR search term and become the '?'
     * wildcard in getQRClause().
     */
    @SuppressWarnings("serial")
    private final static Set<Character> NON_QR_CHARS = new HashSet<Character>() {
        {
            add('\\');
            add('*');
        }
    };
    private boolean m_isNegated = false;
    private final IMFilterString m_parent;
    private String m_content;
    /**
     * Characters that generateFilterStringPart() escapes when they appear unescaped in the
     * content.
     */
    @SuppressWarnings("serial")
    private static final Set<Character> TOBEPROTECTED = new HashSet<Character>() {
        {
            add('\"');
            add('\n');
        }
    };

    /**
     * Characters a backslash may escape; any other backslash is treated as a literal and doubled
     * by protectLegacyBackslashes().
     */
    @SuppressWarnings("serial")
    private static final Set<Character> PROTECTABLE = new LinkedHashSet<Character>() {
        {
            add('\\');
            add('\"');
            add('\'');
            add('*');
            add('?');
            add(';');
            add('!');
        }
    };
    
    public static String doSubstitution(String text) {
    	return doSubstitution(text, false);
    }
    
    /**
     * Example: with user property X = "1", "a$$X$$b" becomes "a1b"; "a$$Y$$b" stays unchanged if Y
     * is no user property, and an unclosed "$$" is copied as is.
     */
    private static String doSubstitution(String text, boolean removeSubstVars) {
    	int start;
    	int pos; 
    	int pos2;
    	
		if (text==null) return null;
		StringBuffer sb = new StringBuffer(64);
		start=0;
		try {
			while (-1 != (pos = text.indexOf("$$", start))) {
				if (-1 == (pos2 = text.indexOf("$$", pos + 2))) {
					// $$ not closed yet, ignore
					sb.append(text.substring(start, pos+2));
					start=pos+2;
					continue;
				}
				String prop = text.substring(pos+2, pos2);
				if (IMSession.getSession().isUserProp(prop)) {
					String value = IMSession.getSession().getUserProp(prop);
					sb.append(text.substring(start,pos));
					// A known property with a null value, or any known property when
					// removeSubstVars is set, is dropped entirely.
					if (value != null && !removeSubstVars) sb.append(value);
					// Scanning resumes after the closing "$$", so substituted values are never
					// expanded again.
					start = pos2+2;
				} else {
					// prop not matching any user attributes. Add it back and continue.
					sb.append(text.substring(start, pos2+2));
					// The closing "$$" of an unknown property is not reused as the opening of the
					// next reference.
					start = pos2+2;
				}
			}
		} catch (Throwable e1) {
			// something weird went on. We drop out...
			if (e1 instanceof RuntimeException) {
				// Other throwables end the scan; the text from start onward is then appended
				// unchanged below.
				throw (RuntimeException)e1;
			}
		}
		if (start < text.length()) sb=sb.append(text.substring(start));
		return sb.toString();
	}
	
    /**
     * Substitutes occurrences of $$UserProperty$$ by the userprops value. If the property has no
     * value it is substituted by an empty string; unknown properties are kept as they are.
     * 
     * @return result string after substitution
     */
    private String getSubstitutedContent() {
        return doSubstitution(m_content);
    }

    public IMFilterStringPart(IMFilterString parent) {
        m_parent = parent;
        return;
    }

    /**
     * Checks whether the filter part contains wildcards which are actually metacharacters. This
     * means that no wildcards immediately preceded by a backslash are detected.
     * 
     * @return true iff the filter part contains metacharacter wildcards
     * @throws NullPointerException if m_content is null.
     */
    private boolean containsWildcard() {
        return containsWildcard(m_content);
    }

    /**
     * Returns a string array containing the unescaped prefix up to the first wildcard
     * metacharacter and the rest of the string starting with that metacharacter. If no
     * metacharacter is found, the rest is empty.
	 * 
	 * @param s string to cut into parts
	 * @return String array as described above
	 */
	private static String[] getStrictPrefixAndRest(String s) {
		// Example: "ab\*c*d" gives prefix "ab*c" with escapes removed and rest "*d"; a trailing
		// lone backslash is dropped.
		String prefix = "";
		String rest = "";
		int i=0;
		int l=s.length();
		StringBuilder sb=new StringBuilder();
		
		while (i<l) {
			char c=s.charAt(i);
			if (c=='\\') {
				if (++i==l) {
					rest="";
					break;
				}
				sb.append(s.charAt(i));
			} else if (c=='*' || c=='?') {
				rest=s.substring(i);
				break;
			} else {
				sb.append(c);
			}
			i++;
		}
		prefix=sb.toString();
		return new String[]{prefix, rest};
	}
	
	/**
	 * Checks whether the filter part contains metacharacters which are actually wildcards. This
	 * means that no wildcards immediately preceded by a backslash are detected.
	 * 
	 * @param s string to check for metacharacters
	 * @return true iff the String contains metacharacter wildcards
	 */
	private static boolean containsWildcard(String s) {
        // Throws NullPointerException for null, so m_content must be set before any strictness
        // check.
        return getStrictPrefixAndRest(s)[1].length()>0;
	}

    /**
     * Eliminates escape characters by removing all escape backslashes, e.g. :
     * Abcd\*efgh -> Abcd*efgh
     */
    public static String unEscape(String in) {
        StringBuilder out = new StringBuilder(in.length());
        int l = in.length();
        for (int i = 0; i < l; ++i) {
            char c = in.charAt(i);
            if (c == '\\') {
                if (++i == l)
                    return out.toString(); // we drop last backslash.
                c = in.charAt(i);
            }
            out.append(c);
        }
        return out.toString();
    }

	/**
	 * Builds the appropriate filter clause for this filter part for the relational database. If the
	 * filter part is negated the negated variant of SQL is used.
	 * 
	 * @param field field name to compare to
 	 * @param useConcat also match the value as an element of a backslash separated list
	 * @return filter as SQL string for use with relational database
	 */
    public String getSQLClause(String field, boolean useConcat) {
        int strictness = getStrictness(false);
        // Strictness 0 here means no unescaped wildcard and no global strictness from the parent.
        if (strictness == 0 && useConcat) {
			/*
			 * DICOM may store several values in one field separated by
			 * backslashes, e.g. DERIVED\PRIMARY\ORIGINAL. So search
			 * in DICOM has to:
			 * 1.) Match the whole string exactly or
			 * 2.) select the value, which is surrounded by backslashes.
			 * This is done here.
			 */
			String cleanedValue = unEscape(getSubstitutedContent());
        	// Wrapping the field in backslashes lets the first and last list elements match the
        	// same like pattern as middle ones. The negated form joins with AND so neither form
        	// may match.
        	return field + (
        			m_isNegated?
        					"!='"+Helper.sqlEncode(cleanedValue,false)+ "'":
        					"='"+Helper.sqlEncode(cleanedValue,false)+"'")
        			+(m_isNegated?" AND":" OR")
        			+" concat('\\\\', "+field+",'\\\\') "
        			+(m_isNegated?"not ":"")
        			+"like concat('%\\\\\\\\', '"
        				+Helper.sqlEncode(cleanedValue,true)
        			+"','\\\\\\\\%')";
        }
        // Known property references are removed before the check, so only wildcards written in the
        // content itself switch to LIKE; wildcards inside property values do not.
        boolean substAddedWildcard = containsWildcard(doSubstitution(m_content, true));
        String comparator = null;
        String termDelim = null;
        String cont = null;
        if (strictness == 0 && !substAddedWildcard) {
            comparator = "=";
            termDelim = "!";
        		
            cont = Helper.sqlEncode(unEscape(getSubstitutedContent()));
        } else {
            comparator = " LIKE ";
            termDelim = " NOT";
            StringBuilder conBuilder = new StringBuilder();
            String[] prefixAndRest;
            if (substAddedWildcard) {
                prefixAndRest = getStrictPrefixAndRest(m_content);
            } else if (strictness == 1) {
                // Strictness 1 is a prefix match, any other non-zero value a substring match;
                // content with its own wildcards is used as written.
                prefixAndRest = getStrictPrefixAndRest(m_content+"*");
            } else {
                prefixAndRest = getStrictPrefixAndRest("*"+m_content+"*");
            }
			/* 
			 * find first unescaped metacharacter or end of string */
			while (prefixAndRest[1].length()>0) {
				// Substitution runs on each literal segment after wildcards are split off, so '*'
				// or '?' from a property value stays text.
				conBuilder.append(Helper.sqlEncode(doSubstitution(prefixAndRest[0]),true));
				if (prefixAndRest[1].startsWith("*")) {	
					conBuilder.append('%');
				} else {
					conBuilder.append('_');
				}
				prefixAndRest = getStrictPrefixAndRest(prefixAndRest[1].substring(1));
			}
			// now we have the last non-metacharacter string sequence before 
			// encountering end of string, but in prefixAndRest[0]
			conBuilder.append(Helper.sqlEncode(doSubstitution(prefixAndRest[0]),true));
			cont = conBuilder.toString();
		}
		// Example: negated exact content "abc" on field f gives f!='abc' when sqlEncode leaves
		// "abc" unchanged.
		return field + (m_isNegated ? termDelim : "") + comparator + "'" + cont + "'";
	}

	public void setContent(String in) {
		setContent(in,true);
	}
	
	/**
	 * Sets the content of this IMFilterStringPart. At this point the content can be scanned
	 * as being simple or being a wildcard expression. Simple expressions will get wrapped in *'s
	 * if not exact.
	 * 
	 * @param in content as String
	 * @param exact whether the string is exact or simple. If not exact it will be wrapped in *'s.
	 */
	public void setContent(String in,boolean exact) {
		// Backslashes are normalised before the wildcard check so a lone backslash cannot escape
		// the next character. Non-exact empty input becomes "*", matching anything.
		if (in == null) in = "";
		String out = protectLegacyBackslashes(in);
		if (!exact) {
		    if (out.length()==0) out="*";
		    else if (!containsWildcard(out)) out="*"+out+"*";
		}
		m_content = out;
	}

	/**
	 * Returns this filter part as String. Unless raw or containing wildcards, the content
	 * gets wrapped in *'s according to the strictness.
	 * 
	 * @param raw whether the content should be returned without wrapping
	 * @param global whether global flags should be taken into account
	 * @return String with filter part
	 */
	public String getContent(boolean raw,boolean global) {
		if (raw || containsWildcard()) {
			// raw drops the negation marker as well as the wrapping.
			return (m_isNegated && !raw ? "!" : "") + m_content;
		} else {
			int strictness = getStrictness(!global);
			return (m_isNegated ? "!" : "") +
					(strictness == 2 ? "*" : "") +
					m_content + (strictness != 0 ? "*" : "");
		}
	}

    public void setNegated(boolean b) {
        m_isNegated = b;
    }
    
    /**
     * Gets the strictness of the match, falling back to the global strictness of the parent.
     * 
     * @param ignoreParent whether the global strictness level should be ignored in the calculation
     */
    private int getStrictness(boolean ignoreParent) {
        // Local strictness is 2 for wildcard content, else 0; a non-zero global strictness of the
        // parent overrides it. As getContent() wraps them, 0 is exact, 1 prefix, 2 substring.
        int strictness = containsWildcard() ? 2 : 0;
        if (ignoreParent) return strictness;
        return m_parent.m_globalStrictness == 0 ? strictness : m_parent.m_globalStrictness;
    }

	public boolean isFalse() {
		// A negated "*" matches nothing; empty content with non-zero strictness acts like "*", so
		// its negation matches nothing too.
		if ("*".equals(m_content) && m_isNegated) {
			return true;
		} else if(m_content==null || m_content.length()==0) {
			if (getStrictness(false)!=0 && m_isNegated) {
				return true;
			}
		}
		return false;
	}

	public boolean isRestrictive() {
		// Mirror of isFalse(): only an unnegated match-all part restricts nothing.
		if ("*".equals(m_content) && !m_isNegated) {
			return false;
		} else if(m_content==null || m_content.length()==0) {
			if (getStrictness(false)!=0 && !m_isNegated) {
				return false;
			}
		}
		return true;
	}


	public boolean isNegated() {
		return m_isNegated;
	}

	public String parseFilterStringPart(String s) throws IMException {
		// State is reset first so a reused part keeps nothing from a previous parse.
		m_isNegated = false;
		m_content = "";
		if (s == null || s.length() == 0) return "";
		boolean exact = true;
		// Two passes accept the '~' and '!' prefixes in either order.
		for (int i = 0; i<2; i++) {
			if (s.startsWith("~")) {
				exact = false;
				s = s.substring(1);
			}
			if (s.startsWith("!")) {
				m_isNegated = true;
				s = s.substring(1);
			}
		}
		if (s.startsWith("\"")) {
			s = s.substring(1);
			int closingQuote = Helper.findNextUnProtected(s, '\"');

			if (closingQuote < 0) {
				throw new IMException("error parsing quoted filter String (no closing quotation mark found): " + s);
			}
			setContent(s.substring(0, closingQuote),exact);
			s = s.substring(closingQuote + 1);
			// After the closing quote only the end of input or ';' may follow; the returned rest
			// starts after that ';'.
			if (s.length() > 0 && !s.startsWith(";")) {
				throw new IMException("error parsing quoted filter String (no proper delimitation found): " + s);
			}
			if (s.length() > 0) s = s.substring(1);
			return s;
		} else {
			int firstSemi = Helper.findNextUnProtected(s, ';');
			if (firstSemi < 0) {
				setContent(s,exact);
				return "";
			} else if (firstSemi == 0) {
				// An empty part leaves content "" but keeps any '!' already read.
				return s.substring(1);
			} else {
				setContent(s.substring(0, firstSemi),exact);
				return s.substring(firstSemi + 1);
			}
		}
	}

	/**
	 * Escapes all characters which have to be protected with a backslash.
	 * 
	 * @param in String with unprotected characters, must not be null
	 * @return String with protected characters
	 */
	private final static String protectUnprotected(String in) {
		StringBuilder tmp=new StringBuilder();
		int l=in.length();
		int i=0;
		while (i<l) {
			char c=in.charAt(i);
			if (c=='\\') {
				if (++i==l) break; // ended with backslash, we drop it
				tmp.append(c);
				tmp.append(in.charAt(i));
			} else { 
				// Existing escape pairs are copied unchanged; only bare quotes and newlines gain a
				// backslash, e.g. a"b becomes a\"b.
				if (TOBEPROTECTED.contains(c)) tmp.append('\\');
				tmp.append(c);
			} 
			i++;
		}
		return tmp.toString();
	}
	
	/**
	 * Generates the string equivalent of this filter part. The content of the filter part will be
	 * wrapped in quotes. Quotes and newlines occurring in the part will get escaped by a
	 * preceding backslash escape.
	 * 
	 * @return filter part as String
	 */
	public String generateFilterStringPart() {
		return (m_isNegated ? "!" : "") + "\"" + protectUnprotected(m_content) + "\"";
	}

	/**
	 * Constructs a relational part of a QueryString.
	 * The filter string part gets escaped and some characters which cannot be mapped to search
	 * terms are turned into the ?-wildcard. Sequences of wildcards are collapsed.
	 * 
	 * @param field name of the relation to mach. 
	 * @param anyPosition if true do not search at beginning of values, search anywhere.
	 * @return filter part of searchstring
	 */
	public String getQRClause(String field, boolean anyPosition) {
	    Helper.DEBUG("IMFilterString.getQRClause", Helper.throwable2String(new Throwable() ));
	    String cont = getSubstitutedContent();
	    if (anyPosition) {
	    	cont = "*" + cont + "*"; 
	    } else {
	        int strictness = getStrictness(false);
	    	if (strictness != 0 && !containsWildcard()) {
	    		cont = (strictness == 1 ? "" : "*") + cont + "*";
	    	}
	    }
	    StringBuilder sb = new StringBuilder();
	    for (int i = 0; i < cont.length(); ++i) {
	        char c = cont.charAt(i);
	        if (c == '\\') {
	            if (++i == cont.length()) break; // and done
	            c = cont.charAt(i);
	            // The escape is lost in the QR term; a protected backslash or '*' becomes the
	            // single-character '?' wildcard.
	            if (NON_QR_CHARS.contains(c)) c = '?';
	        }
	        sb.append(c);
	    }
	    cont = sb.toString();
	    
	    // since we made additions it is possible that we got multiple sequences of ?* or *?. We want
	    // to change this to a single * for shorter search string
	    boolean changed = true;
	    // A round is only applied if it shortens the string, so the loop ends; e.g. "a?*b" becomes
	    // "a*b".
	    while (changed) {
	        String change1 = Helper.replace(cont, "**", "*");
	        String change2 = Helper.replace(change1, "?*", "*");
	        String change3 = Helper.replace(change2, "*?", "*");
	        changed = change3.length() < cont.length();
	        if (changed) cont = change3;
	    }

	    // A part whose negation differs from the parent's global negation yields an empty term, as
	    // does a lone "*".
	    if (isNegated() != m_parent.m_isGloballyNegated) {
	        cont = "";
	    }
	    if ("*".equals(cont)) {
	    	cont="";
	    }
        Helper.DEBUG("IMFilterStringPart.getQRClause","returning ("+field+") [" + cont + "]\n");
	    return "("+field+") [" + cont + "]\n";
	}
	
	/**
	 * Returns a regExp representation of the filterstring suitable for use with the
	 * DB function rlike
	 * 
	 * @param level of nesting: 0 for uppermost level, increasing for lower levels of the 
	 * hierarchy
	 * @return filter string for DB function
	 */
	public String singleFilter2Regexp(int level) {
		StringBuilder rxs = new StringBuilder("^");
		// [^^] matches any character except the '^' node separator.
		for (int i = 0; i < level; ++i) {
			// skip one ^-separated node per nesting level
			rxs.append("[^^]*\\\\^");
		}
		String v=""; // Start with empty string, later filled with substContent
        boolean hasWildcard=false;
		
		String substContent = getSubstitutedContent();
		
		for (int i = 0; i < substContent.length(); ++i) {
		    char c = substContent.charAt(i);
		    if (c == '*') {
		        v += "[^^]*";
                hasWildcard=true;
		    } else if (c == '?') {
		        v += "[^^]";
                hasWildcard=true;
		    } else {
                // The escaped character is encoded literally; a final lone backslash is encoded as
                // itself.
                if (c == '\\' && i < substContent.length() - 1) c = substContent.charAt(++i);
		        v += IMTypePN.rlikeEncode("" + c);
		    }
		}
		
        int strictness = getStrictness(false);
        // hasWildcard looks at substituted content, so unlike getSQLClause() a wildcard from a
        // property value suppresses the strictness wrapping here.
        if (strictness != 0 && !hasWildcard) {
            rxs.append((strictness == 2 ? "[^^]*" : "") + v + "[^^]*");
        } else {
            rxs.append(v);
        }
		// Further ^-separated nodes may follow the matched one.
		rxs.append("(\\\\^.*)*$");
		// collapse adjacent [^^]* sequences
		return "'" + Helper.replace(rxs.toString(),"[^^]*[^^]*","[^^]*")+"'";
	}
	
	/**
	 * Doubles every backslash in the String s that is not followed by a protectable
	 * metacharacter. A backslash followed by a protectable metacharacter is kept
	 * together with that character.
	 * @param s String to parse for isolated backslashes, not null
	 */
	static public String protectLegacyBackslashes(String s) {
		// Examples: "a\b" becomes "a\\b", "a\*" stays, and a trailing "\" becomes "\\".
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			sb.append(c);
			if (c == '\\') {
				if (i != s.length() - 1 && PROTECTABLE.contains(s.charAt(i + 1))) {
					sb.append(s.charAt(++i));
				} else {
					sb.append(c);
				}
			}
			++i;
		}
		return sb.toString();
	}
	
	/**
	 * Unprotects occurrences of protected backslashes, that means of
	 * double backslashes, which are replaced by a single backslash unless
	 * a protectable metacharacter follows.
	 * @param s String to unprotect
	 * @return String with unprotected symbols
	 */
    static public String legacifyBackslashes(String s) {
        StringBuilder sb = new StringBuilder();
        int start = 0;
        // Example: "a\\b" becomes "a\b", while "\\*" stays since '*' is protectable.
        int backslash = s.indexOf("\\\\", start);
        while (backslash > -1) {
            sb.append(s.substring(start, backslash));
            if (s.length() == backslash + 2 || !PROTECTABLE.contains(s.charAt(backslash + 2))) {
                sb.append("\\");
            } else {
                sb.append("\\\\");
            }
            start = backslash + 2;
            backslash = s.indexOf("\\\\", start);
        }
        sb.append(s.substring(start));
        return sb.toString();
    }
	
	/**
	 * Protects all occurrences of ?, * and ; in a String by a preceding backslash.
	 * @param filter String to protect, not null
	 * @return filter String wth protected special characters
	 */
	static public String protectSpecialChars(String filter) {
        // Backslashes already in the input are left as they are.
        return Helper.replace(Helper.replace(Helper.replace(filter,"?","\\?"),"*","\\*"),";","\\;");
	}
	
    /**
     * Protects wildcard and quote signs <b>and</b> backslash by adding backslash immediately before the character.
     */
	static public String protectWildcardsAndQuotes(String val) {
		// The backslash must be doubled first; otherwise the backslashes inserted for ?, * and
		// quotes would be doubled too.
		return Helper.replace(Helper.replace(Helper.replace(Helper.replace(val
				, "\\", "\\\\"), "?", "\\?"), "*", "\\*"), "\"", "\\\"");
	}
}
