/*
 * Parses text of nested brace containers and quoted strings into a token tree, and writes it back
 * in the same form. getInstance stores the input in static fields and builds a root container. Its
 * constructor adds a leaf for each closed quoted value and a nested container for each brace
 * outside quotes. getById searches the tree for a container by the text of its first leaf.
 */
package j1c.ru;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final
class			Token
{
boolean			isLeaf		() { if(value != null) return true; else return false;}
int				getInteger	()				{ if (value.length == 0) return 0; return Integer.valueOf(String.valueOf(value)); }
String			getString	()				{ return String.valueOf(value); }
public List<Token>	getChilds	()			{ ArrayList<Token> result = new ArrayList<Token>();
												for (int i = 1; i < this.getTokens().size(); i++) {
												Token token = this.getTokens().get(i);
												result.add(token); }
												return result;}
char			getChar		()				{ return value[0]; }
/**
 * An empty value or the single character 0 is false; anything else, such as "00", is true.
 */
boolean			getBoolean	()				{ if (value.length == 0 || (value.length == 1 && value[0] == '0')) return false;
												return true; }
//
public Token			getRoot			()
{
	if (parent == null)
		return this;
	else
		return parent.getRoot();
}
//
public Token			getById				(String id)
{
	// Depth-first search: a container matches when its first token is a leaf equal to id, ignoring
	// case. A first leaf "Refers" ends the search of this container with null.
	if (isLeaf()) 
		return null;
	//
	for (int i = 0; i < tokens.size(); i++)
	{
		Token current = tokens.get(i);
		if (isRefers(i, current)) return null;
		// current.parent is this container, so the container is returned, not its leaf.
		if (isTarget(id, i, current)) return current.parent;
		current = current.getById(id);
		if (current != null) return current;
	}
	return null;
}

private boolean isTarget (String id, int i, Token current) {
	if (i != 0) return false;
	if (current.isLeaf() == false) return false;
	if (current.getString().equalsIgnoreCase(id) == false) return false;
	//
	return true;
}

private boolean isRefers (int i, Token current) {
	if (i != 0) return false;
	if (current.isLeaf() == false) return false;
	if (current.getString().equalsIgnoreCase("Refers") == false) return false;
	//
	return true;
}

@Override
public String	toString() 
{
	StringBuffer	result = new StringBuffer();
	// Inverse of the parser: a container becomes a line break and braces around comma-separated
	// children. A leaf is quoted with inner quotes doubled, so a"b becomes "a""b".
	if(!isLeaf())
					 {result.append("\r\n{");
						Iterator<Token> i = tokens.iterator();
						while(i.hasNext())
						{	Token token = i.next();
							result.append(token.toString());
							if(i.hasNext()) result.append(",");
						}
						result.append("}");
					 }
	else	{
					result.append("\""); 
					for(int i = 0; i < value.length; i++)
					 {	
						result.append(value[i]);
						if(value[i] == '"') result.append("\"");
					 }
					result.append("\"");
					}
	return result.toString();
}
/**
 * токен - конечное значение
 * @param parent	родительский токен
 * @param value		значение токена
 */
private 		Token	(Token parent, char[] value)
{
	this.parent	= parent;
	this.value	= value;
}
public List<Token>	getTokens	()			{ return Collections.unmodifiableList(tokens); }
/**
 * Токен - это контейнер с символами {}.
 * @param parent 	родительский токен
 */
private 		Token	(Token parent)
{
	tokens = new ArrayList<Token>();
	this.parent	= parent;
	StringBuffer	temp	= new StringBuffer();
	// True outside quotes, false inside a quoted value.
	boolean			parity	= true;			/*четность кавычек открыт/закрыт*/
	while (hasNext())
	{
		char	symbol	= next();
		
		switch(symbol)
		{
		// A doubled quote inside a value is kept as one quote, so "a""b" yields the leaf a"b.
		case '"': 	if( parity)	{	parity	= false; }
					else 	{if(symbol(current + 1) == '"')
							 {	temp.append(symbol); current++; } 
							 else
							 {	char[]	value	= new char[temp.length()];
								temp.getChars(0, temp.length(), value, 0);
								temp.delete(	 0,	temp.length()							);
								tokens.add(new Token(this, value)); 
								parity = true;
							 } }
					break;
		// Inside quotes a brace is part of the value.
		case '{': 	if(parity) tokens.add(new Token(this));
					else temp.append(symbol);
					break;
		// A closing brace outside quotes ends this container; the root ends only when the stream
		// runs out.
		case '}': 	{if(parity)
					{return;}
					 else
					{temp.append(symbol); }}
					break;
		// Line breaks are dropped even inside quoted values.
		case '\n':
		case '\r':	break;
		// Outside quotes a comma only separates tokens; inside quotes it falls through and is
		// kept.
		case ',':	if(parity) break;
		default:	temp.append(symbol);
		}
	}
}

/**
 * Input and position are static and shared by every parse, so each getInstance call resets them.
 */
static int		current;
static char[]	stream;
static char		symbol		(int pos)		{return stream[pos];}
static char[]	sequence	(int from, int to){return Arrays.copyOfRange(stream,from,to);}
static char		next		()				{return stream[++current];}
static boolean	hasNext		()				{return ((current + 1 < stream.length) ? true : false);}
public static 	Token getInstance(char[] stream)
{
	Token.stream = stream;
	// Starts at -1 because next pre-increments, making the first read index 0.
	Token.current = -1;
	return new Token(null);
}
private final	Token	parent;
private 		ArrayList<Token>	tokens;
private 		char[]	value;
} //</Token>
