import j1c.ru.V7;

import java.util.Iterator;

import javax.swing.text.Segment;

import org.syntax.jedit.KeywordMap;
import org.syntax.jedit.tokenmarker.TSQLTokenMarker;
import org.syntax.jedit.tokenmarker.Token;

public class TokenMarker1C extends TSQLTokenMarker {
	/**
	 * Stands for '.' inside a metadata name: the T-SQL marker ends a word at '.'.
	 */
	private static final char DOT = '\u00B7';
	
	/**
	 * Adds every metadata name, prefixed with "$", to the map returned by the static
	 * getKeywordMap.
	 */
	private void init(V7 db){
		KeywordMap tsqlKeywords = TSQLTokenMarker.getKeywordMap();
		Iterator<String> i = db.getMetaName().keySet().iterator();
		while(i.hasNext()){
			tsqlKeywords.add( "$"+i.next().replace('.', DOT), Token.LITERAL2);
		}
	}
	
	/**
	 * Marks a copy of the line in which the dots of every "$Вид.Имя" word are DOT, as in the keys.
	 */
	@Override
	public byte markTokensImpl(byte token, Segment line, int lineIndex){
		char[] text = new char[line.count];
		boolean name = false;
		for(int i = 0; i < text.length; i++){
			text[i] = line.array[line.offset + i];
			if(text[i] == '$'){
				name = true;
			}else if(text[i] == '.' && name){
				text[i] = DOT;
			}else if(!Character.isLetterOrDigit(text[i]) && text[i] != '_'){
				name = false;
			}
		}
		return super.markTokensImpl(token, new Segment(text, 0, text.length), lineIndex);
	}
	
	public TokenMarker1C(V7 db){
		super();
		init(db);
	}
}
