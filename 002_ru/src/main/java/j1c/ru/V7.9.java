package j1c.ru;

import java.math.BigDecimal;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class V7 {

	private Connection cn;
	private HashMap<String, String> metaName;

	/** object-wrapper jdbc.statement. */
	public class RecordSet {

		/** Признак отладки. */
		private boolean debug;

		private final java.sql.Statement statement;
		
		/**
		 * These mirror java.sql.ResultSet values for the two-argument constructor.
		 */
		public static final int TYPE_FORWARD_ONLY = java.sql.ResultSet.TYPE_FORWARD_ONLY;
		public static final int TYPE_SCROLL_INSENSITIVE = java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE;
		public static final int TYPE_SCROLL_SENSITIVE = java.sql.ResultSet.TYPE_SCROLL_SENSITIVE;
		public static final int CONCUR_READ_ONLY = java.sql.ResultSet.CONCUR_READ_ONLY;
		public static final int CONCUR_UPDATABLE = java.sql.ResultSet.CONCUR_UPDATABLE;
		
		
		public RecordSet() {
			try {
				// The statement belongs to this object and is created on the enclosing instance's
				// connection. close() releases it.
				statement = cn.createStatement();
			} catch (java.sql.SQLException e) {
				throw new ExceptionAdapter(e);
			}
		}
		
		public void setDebug(boolean mode) {
			this.debug = mode;
		}

		public RecordSet(int resultSetType, int resultSetConcurrency) {

			try {
				statement = cn.createStatement(resultSetType, resultSetConcurrency);
			} catch (java.sql.SQLException e) {
				throw new ExceptionAdapter(e);
			}
		}

		public void close() {
			try {
				statement.close(); 
			} catch (java.sql.SQLException e) {
				throw new ExceptionAdapter(e);
			}
		}


		private HashMap<String, Object> textParameters = new HashMap<String, Object>();

		private String parseMetaName(String key) {
			// Keys are lowercased before lookup, so metaName must hold lowercase keys.
			return metaName.get(key.toLowerCase());
		}

		
		private boolean modRPC;

		public void setRPC(boolean modRPC) {
		
			this.modRPC = modRPC;
		}

		
		/**
		 * Подготовка запроса к выполнению в базе данных:
		 * замена метаимён и параметров.
		 * @param textQuery текстовый запрос к базе
		 * @return полученный строковый запрос, такой который выполняется в базе 
		 */
		public String parse(String textQuery) {
			
			String parseQuery = textQuery;
			String replace;
			
			Matcher m;
			Pattern p;
			
			int flags = Pattern.CASE_INSENSITIVE + Pattern.DOTALL + Pattern.UNICODE_CASE;  
			
			// Group 1 is the whole dotted metaname and group 2 its first segment. For example,
			// "$Справочник.Сотрудники" gives group 2 "Справочник".
			p = Pattern.compile("\\$(([а-я0-9_a-z]*)[а-я0-9\\._a-z]*)", flags);
			m = p.matcher(textQuery);
			
			// Each stage matches against the original textQuery but applies its replacements to
			// parseQuery. The stages therefore do not see each other's output, and the matched
			// fragment must still appear verbatim in parseQuery.
			while (m.find()) {
				try {
	
					// These names take an argument list and are resolved by their own stages
					// below. Looking them up here would never match a key.
					if (  m.group(2).equalsIgnoreCase("ПоследнееЗначение") 
					   || m.group(2).equalsIgnoreCase("ПоследнееЗначениеТип"))
						continue;
	
					// An unknown name is left in place and reported later by the final "$" scan.
					replace = parseMetaName(m.group(1));
					if (replace != null)
						parseQuery = replaceMetaString(parseQuery, "\\$"+m.group(1)+"(?=$|[^a-z_0-9а-я])", replace);
					
				} catch (Exception e) {
					throw new ExceptionAPI("Не разрешимое метаимя: '" + m.group(1)
							+ "'");
				}
			}
			
			
			// псевдонимы: <метаимя> AS <псевдоним>, затем $<псевдоним>.<поле>
			p = Pattern.compile("([^\\$\\s]+?)\\s+AS\\s+([a-zа-я_][0-9a-zа-я_]*)", flags);
			m = p.matcher(textQuery);
			
			while (m.find()) {
				
				String pattern = "\\$_ALIACE_\\.([^\\$\\s]+?)(?:\\s|$)";
				pattern = pattern.replace("_ALIACE_", m.group(2));
				
				Pattern p2 = Pattern.compile(pattern, flags);
				Matcher m2 = p2.matcher(textQuery);
				
				while (m2.find()) {
					String probKey = m.group(1) + "." + m2.group(1);
					try {
						
						parseQuery = replaceMetaString(parseQuery, "\\$"+m.group(2)+"\\." + m2.group(1)+"(?=$|[^a-z_0-9а-я])", m.group(2) + "."
								+ parseMetaName(probKey));
					} catch (Exception e) {
						throw new ExceptionAPI("Не разрешимое метаимя '"+probKey+"'");
					}
				}
				
			}
			
			
			
			//ПоследнееЗначение(Оклад,ТекущаяДата())
			p = Pattern.compile("(\\$ПоследнееЗначение\\.([^\\$\\s]+?)\\.([^\\$\\s]+?)\\s?\\(([^,\\s]+)\\s?,\\s?([^\\s]+?)\\s?\\))", flags);
			m = p.matcher(textQuery);
			
			while (m.find()) {
				String probKey = "ПоследнееЗначение." + m.group(2)+"."+m.group(3);
				try {
					
					// A missing key returns null, so the replace below throws
					// NullPointerException. The catch reports that as an unresolvable metaname.
					String virtual = parseMetaName(probKey);
					
					// подстановка аргументов виртуального поля
					virtual = virtual.replace("arg1_vv", m.group(4));
					virtual = virtual.replace("arg2_vv", m.group(5));
					
					parseQuery = parseQuery.replace(m.group(1), virtual);
						
				} catch (Exception e) {
					throw new ExceptionAPI("Не разрешимое метаимя '"+probKey+"'");
				}
				
				
			}
			
			
			//ПоследнееЗначениеТип(Оклад,ТекущаяДата())
			p = Pattern.compile("(\\$ПоследнееЗначениеТип\\.([^\\$\\s]+?)\\.([^\\$\\s]+?)\\s?\\(([^,\\s]+)\\s?,\\s?([^\\s]+?)\\s?\\))", flags);
			m = p.matcher(textQuery);
			
			while (m.find()) {
				String probKey = "ПоследнееЗначениеТип." + m.group(2)+"."+m.group(3);
				try {
					
					String virtual = parseMetaName(probKey);
					
					// подстановка аргументов виртуального поля
					virtual = virtual.replace("arg1_vv", m.group(4));
					virtual = virtual.replace("arg2_vv", m.group(5));
					
					parseQuery = parseQuery.replace(m.group(1), virtual);
						
				} catch (Exception e) {
					throw new ExceptionAPI("Не разрешимое метаимя '"+probKey+"'");
				}
				
				
			}
			
			p = Pattern.compile("(\\$ОбщийРеквизит\\.([^\\$\\s]+))", flags);
			m = p.matcher(textQuery);
			
			while (m.find()) {
				String probKey = "ОбщийРеквизит." + m.group(2);
				try {
					// String.replace throws on a null replacement, so an unknown key ends in the
					// catch.
					parseQuery = parseQuery.replace(m.group(1), this.parseMetaName(probKey));
					
				} catch (Exception e) {
					throw new ExceptionAPI("Не разрешимое метаимя '"+probKey+"'");
				}
				
				
			}

			
			p = Pattern.compile("(\\$ОбщийРеквизитТип\\.([^\\$\\s]+))", flags);
			m = p.matcher(textQuery);
			
			while (m.find()) {
				String probKey = "ОбщийРеквизитТип." + m.group(2);
				try {
					parseQuery = parseQuery.replace(m.group(1), this.parseMetaName(probKey));
					
				} catch (Exception e) {
					throw new ExceptionAPI("Не разрешимое метаимя '"+probKey+"'");
				}
				
				
			}
			
			// всё, что осталось начинающимся с $, считается неразрешённым метаименем
			p = Pattern.compile("(\\$[а-яa-z0-9_\\.]*)", flags);
			m = p.matcher(parseQuery);
			
			Set<String> unknowMetaName = new HashSet<String>();
			while (m.find()) {
				unknowMetaName.add(m.group(1));
			}
			
			if (unknowMetaName.size() > 0) {
				String errorMesage = "Не разрешимые метаимена:"; 
				Iterator<String> i = unknowMetaName.iterator();
				while (i.hasNext()) {
					errorMesage += "\n "+i.next();
				}
				
				if (debug) {
					errorMesage += "\nsource query:\n" + textQuery;
					errorMesage += "\nresult query:\n" + parseQuery;
				}
				
				throw new ExceptionAPI(errorMesage);
			}
			
			
			ArrayList<Map.Entry<String, String>> RPCParams = new ArrayList<Map.Entry<String, String>>();
			
			// Group 3 counts trailing "~" characters and selects the conversion mode in
			// toInnerValue. "~{0,4}" caps the count at four, so mode is always 0 to 4 here.
			p = Pattern.compile("(:([а-я_a-z0-9]+)(~{0,4}))", flags);
			m = p.matcher(textQuery);

			String nameParameter;
			while (m.find()) {

				nameParameter = m.group(1);

				// containsKey is checked first because a parameter explicitly set to null is
				// allowed past this check. It then fails below because no branch converts it.
				if (!this.textParameters.containsKey(m.group(2)))
					throw new ExceptionAPI("Не установлено значение параметра '"+nameParameter+"': " + textQuery);
				
				Object value = this.textParameters.get(m.group(2));
				
				int mod = m.group(3).length();
				
				//преобразование значения параметра в формат, который хранится в базе
				AbstractMap.SimpleEntry<String, String> map = toInnerValue(value, mod);
				
				// A value type that the selected mode does not handle leaves the value null.
				if (map.getValue() == null)
					throw new ExceptionAPI("Не смогли обработать параметр '"+nameParameter+"': " + textQuery);

				if (modRPC) {
					
					RPCParams.add(map);
					// Placeholders are numbered in match order, @P1, @P2 and so on. This matches
					// the order of RPCParams used for the declaration list.
					parseQuery = replaceMetaString(parseQuery, nameParameter+"(?=$|[^a-z_0-9а-я])",
														"@P"+RPCParams.size());
					
				}
				else
					parseQuery = replaceMetaString(parseQuery, nameParameter+"(?=$|[^a-z_0-9а-я])",
							Matcher.quoteReplacement("'"+map.getValue().replace("'", "''")+"'"));
				
			}
			
			
			if (modRPC) {
		
				String vars = "";
				String values = "";
				
				int k = 1;
				Iterator<Map.Entry<String, String>> i = RPCParams.iterator();
				while (i.hasNext()) {
					Map.Entry<String, String> map = i.next();
					vars += "@P" + k + " " + map.getKey() + ",";
					values += "'"+map.getValue().replace("'", "''") +"',";
					k++;
				}
				
				// This strips the trailing comma. RPC mode needs at least one parameter, because
				// with an empty list substring(0, -1) throws StringIndexOutOfBoundsException.
				vars = vars.substring(0, vars.length() - 1);
				values = values.substring(0, values.length() - 1);
				
				// The result has the form: exec sp_executesql N'<query>',N'@P1 char(3),@P2
				// int','abc','5'.
				parseQuery = "exec sp_executesql N'" + parseQuery + "'"
							+ ",N'" + vars + "'"
							+ "," + values;

				
			}
			
			return parseQuery;
		}
		
		
		/**
		 * Заменить строки по шаблону
		 */
		private String replaceMetaString(String text, String pattern, String replace) {


			// The same flags as in parse keep case-insensitive matching of Cyrillic letters.
			Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE + Pattern.DOTALL + Pattern.UNICODE_CASE);  
			
			Matcher m = p.matcher(text);
			return m.replaceAll(replace);
		}
		
		
		/**
		 * Преобразует значение параметра во внутреннее представление для выполнения в базе.
		 * @param value - входящее значение
		 * @param mod  - режим преобразования (количество символов ~ в конце имени параметра)
		 * @return пара: тип для sql и внутреннее значение
		 */
		private AbstractMap.SimpleEntry<String, String> toInnerValue(Object value, int mod)  {
			
			String innerValue = null;
			String typeSQL = null;
			
			switch (mod) {
			case 0:
				if (value instanceof String) {
					innerValue = value.toString();

					int len = ((String) value).length(); 
					// Lengths are capped at 8000. For example, "abc" gives char(3).
					len = len > 8000 ? 8000 : len;
					
					typeSQL = "char(" + len + ")";
				} else if (value instanceof Integer) {
					innerValue = value.toString();
					// The precision is the digit count of the decimal text. For example, 123 gives
					// numeric(3,0).
					typeSQL = "numeric(" + ((Integer) value).toString().length() + ",0)";
				} else if (value instanceof BigDecimal) {
					innerValue = ((BigDecimal) value).toPlainString();
					typeSQL = "numeric(" + (((BigDecimal) value).toPlainString()
							.length() - 1) + "," + ((BigDecimal) value).precision() + ")";
				} else if (value instanceof Date) {
					innerValue = String.format("%1$tY%1$tm%1$td", (Date) value);
					typeSQL = "char(8)";
				} else if (value instanceof Ref) {
					innerValue = ((Ref) value).getId();
					typeSQL = "char(9)";
				} else if (value instanceof Property) {
					Property property = ((Property) value);
					innerValue = property.toInnerValue();
					typeSQL = property.getMetaObject().typeSQL();
				}
				break;
			case 1:
				
					if (value instanceof Date) {
						// This is the date in the same yyyyMMdd form as mode 0, followed by "Z".
						// That gives 9 characters.
						innerValue = String.format("%1$tY%1$tm%1$tdZ", (Date) value);
						typeSQL = "char(9)";
					} else if (value instanceof Position) {
						innerValue = ((Position)value).toString();
						typeSQL = "char(23)";
					} else if (value instanceof Ref) {
						Ref ref = (Ref) value;
						// %4S and %9S right-align and upper-case each part, giving 4 + 9 = 13
						// characters. The widths are minimums, so longer ids are not cut.
						innerValue = String.format("%1$4S%2$9S",
								 ref.getVidId(), ref.getId()); // VidId_Id
						typeSQL = "char(13)";
					}
				break;
			case 2:
					if (value instanceof Date) { // datetime
						innerValue = new SimpleDateFormat("yyyyMMdd HH:mm:ss")
								.format(value);

						typeSQL = "datetime";
					} else if (value instanceof Ref) {
						Ref ref = (Ref) value;
						// This gives 2 + 4 + 9 = 15 characters under the same padding rules.
						innerValue = String.format("%1$2S%2$4S%3$9S",
								ref.getTypeId(), ref.getVidId(), ref.getId()); // type_id_ref
						typeSQL = "char(15)";
					} else if (value instanceof Property) {
						Property property = ((Property) value);
						innerValue = property.toInnerValue23();
						typeSQL = "char(23)";
					}
				break;
				
			case 3:
				if (value instanceof Ref) {
					if (isSQLFormat()) {
						// The vid id is read as base 36 and written in decimal, so "1A" gives
						// "46". Text that is not base 36 throws NumberFormatException.
						innerValue = ""+ Integer.valueOf(((Ref) value).getVidId(), 36);
						typeSQL = "char(4)";
					}
					else {
						innerValue = ((Ref) value).getVidId();
						typeSQL = "int";
					}
			 	} 
				break;
			case 4:
				if (value instanceof DocumentReference) {
					DocumentReference documentReference = (DocumentReference)value;
					innerValue = documentReference.getPosition().toString(); 
					typeSQL = "char(23)";
				}
				break;
			
			default:
				// parse never reaches this case because its pattern allows at most four "~".
				throw new ExceptionAPI("Недопустимое количество модификаторов");
			}
			
			return new AbstractMap.SimpleEntry<String, String>(typeSQL, innerValue);
		}
		
		
		/**
		 * Установить значение параметра.
		 *  
		 * @param key имя параметра
		 * @param value значение параметра
		 */
		public void setParameter(String key, Object value) {
			this.textParameters.put(key, value);
		}

	
		/**
		 * Получить установленное значение параметра.
		 * 
		 * @param key имя параметра
		 * @return значение параметра
		 */
		public Object getParameter(String key) {
			return this.textParameters.get(key);
		}

		/**
		 * Выполнить текстовый запрос по базе данных и получить количество
		 * обработанных строк.
		 * 
		 * @param sql
		 *            текст запроса для выполнения по базе данных
		 * @return колличество обработанных запросом строк
		 */
		public int executeUpdate(String sql) {
			
			String parseSQL = parse(sql);

			if (debug) System.out.println(parseSQL);
			
			try {
				return statement.executeUpdate(parseSQL);
			} catch (java.sql.SQLException e) {
				// The parsed SQL is appended so the failing text is visible.
				throw new ExceptionAPI(e.getMessage() + "\n" + parseSQL);
			}
		}

		/**
		 * Number of affected records during the query (execution) operator.
		 * 
		 * @return the number (entries) affected / processed
		 */
		public int getUpdateCount() {
			try {
				return statement.getUpdateCount();
			} catch (java.sql.SQLException e) {
				throw new ExceptionAdapter(e);
			}
		}
		
		/**
		 * Выполнить текстовый запрос по базе данных.
		 * 
		 * @param sql
		 *            текст запроса для выполнения по базе данных
		 * @return результат выборки
		 */
		public ResultSet executeQuery(String sql) {

			// In debug mode both the source text and the parsed text are printed.
			if (debug) System.out.println(sql);
			
			
			String parseSQL = parse(sql);

			if (debug) System.out.println(parseSQL);
			
			try {
				return new ResultSet(statement.executeQuery(parseSQL));
			} catch (java.sql.SQLException e) {
				throw new ExceptionAPI(e.getMessage() + "\n" + parseSQL);
			}
		}	
		
	}
	
}
