import j1c.ru.V7;

import java.util.Iterator;

import org.syntax.jedit.KeywordMap;
import org.syntax.jedit.tokenmarker.TSQLTokenMarker;

public class TokenMarker1C extends TSQLTokenMarker {
	
	/**
	 * Adds every metadata name, prefixed with "$", to the map returned by the static
	 * getKeywordMap.
	 */
	private void init(V7 db){
		KeywordMap tsqlKeywords = TSQLTokenMarker.getKeywordMap();
		Iterator<String> i = db.getMetaName().keySet().iterator();
		while(i.hasNext()){
			tsqlKeywords.add( "$"+(String)i.next(), (byte) 4);
		}
	}
	
	public TokenMarker1C(V7 db){
		super();
		init(db);
	}
}
