/*
 * Builds an in-memory model of configuration metadata read from a compound file, and converts
 * field values between Java objects and the fixed-width strings stored in database columns. open
 * tokenizes the main metadata stream into root and then walks its sections in a fixed order. Each
 * parse step uses a find-or-create helper, so an object already built on demand, for example as a
 * catalog owner or a field type, is reused and not built twice. Every Reference except Subconto
 * adds itself to the shared types list while it is constructed, and lookups by id, or by id and
 * type letter, scan that list. Each kind implements toInnerValue, fromInnerValue and NullValue for
 * its own column layout, and Qualifier forwards these calls to the kind that is its type.
 */
package j1c.ru;

import java.io.File;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Класс Metadatas. Контейнер метаданных.
 */
public final class Metadatas {

	/**
	 * Creates the id-0 base instance of each kind, and each one registers itself in types through
	 * the Reference constructor, so that later getType(symbol, 0) calls find it. Instance field
	 * initializers such as types run before this body, so the registry already exists. Order
	 * matters: SubcontoKind() runs Qualifier's short constructor, which looks up the Undefine
	 * instance by its 'U' symbol, so Undefine must be registered first. No variable holds the
	 * instances because the registry keeps them.
	 */
	public Metadatas() {
		new Metadatas.Row();
		new Metadatas.Numeric();
		new Metadatas.Date();
		new Metadatas.Undefine();
		new Metadatas.Catalog();
		new Metadatas.Enumeration();
		new Metadatas.Document();
		new Metadatas.SubcontoKind();
		new Metadatas.Calendar();
		new Metadatas.Plan();
		new Metadatas.Plans();
		new Metadatas.Algorithm();
	}

	/**
	 * Outer object whose inner reference classes are instantiated through v7.new by every
	 * fromInnerValue and NullValue that returns a reference, so it must be set before values are
	 * decoded or defaulted.
	 */
	V7 v7;

	/**
	 * Абстрактный класс Reference. Описывает основные методы и свойства метаданных
	 * платформы 1С.
	 */
	public abstract class Reference {

		/**
		 * Metadata id read from the first token; 0 marks a base instance made by the Metadatas
		 * constructor. equals and hashCode use it, and toInnerValue and typeSQL test it to choose
		 * between the 9-character and 13-character layouts.
		 */
		final int id;
		final String name;
		final String comment;
		final String synonym;
		/**
		 * Dotted path built from the parent locator, a dot and the name, such as 'Справочник.Name'
		 * for a catalog and 'Справочник.Name.Field' for one of its fields. It is null when no
		 * parent locator is given, and selectTypes skips such objects.
		 */
		final String locator;

		/**
		 * Used for built-in objects: the fields come straight from the arguments, and the object
		 * is registered even when its locator is null.
		 */
		Reference(final String locator, final int id, final String name, final String comment, final String synonym) {
			this.id = id;
			this.name = name;
			this.comment = comment;
			this.synonym = synonym;
			if (locator != null)
				this.locator = new StringBuilder(locator).append(".").append(name).toString();
			else
				this.locator = null;
			// Registering here, before any subclass constructor body runs, lets a child object
			// that refers back to this one find it by id while the subclass is still reading its
			// own tokens.
			types.add(this);
		}

		/**
		 * Takes id, name, comment and synonym from token positions 0 to 3, so each metadata token
		 * must have at least these four entries; subclasses read their own settings from position
		 * 4 on.
		 */
		Reference(final String locator, final Token token) {
			final List<Token> tokens = token.getTokens();
			id = tokens.get(0).getInteger();
			name = tokens.get(1).getString();
			comment = tokens.get(2).getString();
			synonym = tokens.get(3).getString();
			if (locator != null)
				this.locator = new StringBuilder(locator).append(".").append(tokens.get(1).getString()).toString();
			else
				this.locator = null;
			// Subconto objects stay out of the registry, so getType and selectTypes never return
			// them; each is reachable only through the AccountValue that built it.
			if (!(this instanceof Subconto)) {
				types.add(this);
			}
		}

		/**
		 * Возвращает уникальный идентификатор объекта.
		 */
		public int getId() {
			return id;
		}

		/**
		 * Возвращает символ типа метаданных в низкоуровневых представлениях данных.
		 */
		abstract char symbol();

		/**
		 * Encodes the id as the 9-character id field: base 36, uppercased by %S, right-justified
		 * in 6 and followed by 3 spaces. For id 100 the base-36 digits are '2s' (2 * 36 + 28),
		 * giving '    2S   '.
		 */
		String getId36() {
			return String.format("%1$6S   ", Integer.toString(id, 36));
		}

		/**
		 * Two references are equal only when they share both concrete class and id, so a catalog
		 * and a document with the same id differ, although hashCode gives them the same hash.
		 */
		@Override
		public boolean equals(final Object obj) {
			if (this == obj)
				return true;
			if (obj instanceof Reference
					&& this.getClass().equals(obj.getClass())) {
				if (this.id == ((Reference) obj).id)
					return true;
				return false;
			}
			return false;
		}

		@Override
		public int hashCode() {
			return this.id;
		}

		public String getName() {
			return name;
		}

		public String getSynonym() {
			return synonym;
		}

		public String getComment() {
			return comment;
		}

		@Override
		public String toString() {
			return name;
		}

		/**
		 * Decodes the current column of result into the Java value of this kind. The generic
		 * result is an unchecked cast, so the caller must assign it to the type this kind produces
		 * or face a ClassCastException at that point.
		 */
		abstract <T> T fromInnerValue(final V7.ResultSet result);

		/**
		 * Value that stands for an empty field of this kind; kinds that hold no values return
		 * null.
		 */
		abstract <T> T NullValue();

		/**
		 * Default encoding for reference kinds. A kind with a nonzero id stores only the
		 * 9-character object id, while a base instance stores a 4-character kind id before it, 13
		 * characters in all, matching the char(9) and char(13) widths typeSQL chooses.
		 */
		String toInnerValue(final Object obj) {
			// An empty reference becomes the zero id in the same width: 9 characters for a
			// specific kind, or 4 plus 9 for a base instance.
			if (obj == null) {
				if (getId() != 0)
					return "     0   ";
				else
					return "   0     0   ";
			}
			// Any non-null value must be a V7.Ref; another class fails this cast with
			// ClassCastException.
			final V7.Ref ref = (V7.Ref) obj;
			if (getId() != 0)
				return String.format("%1$9S", ref.getId());
			return String.format("%1$4S%2$9S", ref.getVidId(), ref.getId());
		}
	}

	/**
	 * Класс Undefine. Cодержит методы и свойства хранения данных в формате
	 * варьируемого типа.
	 */
	public final class Undefine extends Reference {

		/**
		 * Built-in kind with id 0 and no locator, so selectTypes never lists it while getType('U',
		 * 0) finds it.
		 */
		Undefine() {
			super(null, 0, "Неопределенный", "", "");
		}

		/**
		 * Every branch yields 23 characters, the width typeSQL gives Undefine columns: one type
		 * letter plus 22 characters of payload. A date is D, then yyyyMM, then the day
		 * left-justified in 16 (1+4+2+16). A string keeps its case, left-justified and cut to 22.
		 */
		@Override
		String toInnerValue(final Object obj) {
			// Branches are tried in order: null, BigDecimal, Integer, date, string, and anything
			// else is treated as a reference.
			if (obj == null) {
				// 'U' followed by 22 spaces; fromInnerValue reads the 'U' back as the empty
				// undefined reference. A BigDecimal 12.50 in the next branch goes through
				// toPlainString, which avoids exponent notation, and becomes 'N' plus '12.50'
				// right-justified in 22.
				return "U                      ";
			} else if (obj instanceof BigDecimal) // для числовых типов
				return String.format("N%1$22S", ((BigDecimal) obj).toPlainString());
			else if (obj instanceof Integer) // для числовых типов
				return String.format("N%1$22S", obj.toString());
			else if (obj instanceof java.util.Date) // для типа даты
				return String.format("D%1$tY%1$tm%1$-16td", obj);
			else if (obj instanceof String) // для строкового типа
				return String.format("S%1$-22.22s", obj.toString());
			// для ссылочных типов: символ типа, вид и идентификатор
			final V7.Ref ref = (V7.Ref) obj;
			// Reference layout: a 2-character type id, a 4-character kind id, the 9-character id and
			// 8 spaces. The decoder reads the kind from positions 2 to 6 and the id from
			// positions 6 to 15.
			return String.format("%1$2S%2$4S%3$9S        ", ref.getTypeId(), ref.getVidId(), ref.getId());
		}

		@Override
		final char symbol() {
			return 'U';
		}

		@Override
		<T> T fromInnerValue(final V7.ResultSet result) {
			// Dispatches on the first character of the stored value, the type letter that
			// toInnerValue writes.
			final String value = result.getString();
			// A NULL column and a 'U' value both decode to the empty undefined reference.
			if (value == null)
				return (T) (v7.new NullUndefineReference());
			final char symbol = value.charAt(0);
			switch (symbol) {
				case 'U':
					return (T) (v7.new NullUndefineReference());
				case 'N': {
					// The number's kind is read from a companion column named 't' followed by the
					// current label; when its second character is '0' the payload is parsed as
					// Integer, otherwise as BigDecimal. For 'N' plus a padded '42' the first case
					// yields Integer 42 and the second BigDecimal 42.
					final String tsp = result.getString(new StringBuilder("t").append(result.getLabel()).toString());
					if (tsp.charAt(1) == '0')
						return (T) Integer.valueOf(value.substring(1).trim());
					return (T) new BigDecimal(value.substring(1).trim());
				}
				case 'S':
					// Drops only the type letter; no trimming is done here, so any padding in the
					// returned text stays.
					return (T) result.getString().substring(1);
				case 'D':
					try {
						// Characters 1 to 8 are parsed as yyyyMMdd: the two-digit day written by
						// %td sits at positions 7 and 8 and the padding after it is ignored.
						return (T) new SimpleDateFormat("yyyyMMdd").parse(value.substring(1, 9));
					} catch (final ParseException e) {
						// Parse failures are rethrown unchecked through ExceptionAdapter.
						throw new ExceptionAdapter(e);
					}
				case 'P': {
					// The reference value is built from the 9-character id parsed from base 36, so
					// '    1Z   ' gives 1 * 36 + 35 = 71; the id '     0   ' yields the empty
					// reference of the kind.
					getType(Metadatas.this.PLANS, Integer.valueOf(value.substring(2, 6).trim(), 36));
					final String id = value.substring(6, 15);
					if (id.equals("     0   "))
						return (T) (v7.new NullPlanReference());
					return (T) (v7.new PlanReference(Integer.valueOf(id.trim(), 36)));
				}
				case 'A': {
					getType(Metadatas.this.ALGORITHM, Integer.valueOf(value.substring(2, 6).trim(), 36));
					final String id = value.substring(6, 15);
					if (id.equals("     0   "))
						return (T) (v7.new NullAlgorithmReference());
					return (T) (v7.new AlgorithmReference(Integer.valueOf(id.trim(), 36)));
				}
				case 'C': {
					getType(Metadatas.this.CALENDAR, Integer.valueOf(value.substring(2, 6).trim(), 36));
					final String id = value.substring(6, 15);
					if (id.equals("     0   "))
						return (T) (v7.new NullCalendarReference());
					return (T) (v7.new CalendarReference(Integer.valueOf(id.trim(), 36)));
				}
				case 'K': {
					getType(Metadatas.this.SUBCONTO_KIND, Integer.valueOf(value.substring(2, 6).trim(), 36));
					final String id = value.substring(6, 15);
					if (id.equals("     0   "))
						return (T) (v7.new NullSubcontoKindReference());
					return (T) (v7.new SubcontoKindReference(Integer.valueOf(id.trim(), 36)));
				}
				case 'B': {
					// Catalog, document and enumeration references carry the kind found by type
					// letter and base-36 kind id, and keep the id as its raw 9-character string; a
					// kind id with no registered object gives a null kind.
					final Reference type = getType(Metadatas.this.CATALOG,
							Integer.valueOf(value.substring(2, 6).trim(), 36));
					final String id = value.substring(6, 15);
					if (id.equals("     0   "))
						return (T) (v7.new NullCatalogReference(type));
					return (T) (v7.new CatalogReference(id, type));
				}
				case 'O': {
					final Reference type = getType(Metadatas.this.DOCUMENT,
							Integer.valueOf(value.substring(2, 6).trim(), 36));
					final String id = value.substring(6, 15);
					if (id.equals("     0   "))
						return (T) (v7.new NullDocumentReference(type));
					return (T) (v7.new DocumentReference(id, type));
				}
				case 'E': {
					final Reference type = getType(Metadatas.this.ENUMERATION,
							Integer.valueOf(value.substring(2, 6).trim(), 36));
					final String id = value.substring(6, 15);
					if (id.equals("     0   "))
						return (T) (v7.new NullEnumerationReference(type));
					return (T) (v7.new EnumerationReference(id, type));
				}
				// An account reference keeps the plan found by kind id, but its empty value
				// carries no plan.
				case 'T': {
					final Reference type = getType(Metadatas.this.PLAN, Integer.valueOf(value.substring(2, 6).trim(),
							36));
					final String id = value.substring(6, 15);
					if (id.equals("     0   "))
						return (T) (v7.new NullAccountReference());
					return (T) (v7.new AccountReference(id, type));
				}
				default:
					// An unknown type letter raises ExceptionAPI.
					throw new ExceptionAPI("Упс.. неизвестный тип '" + symbol + "'");
			}
		}

		@Override
		<T> T NullValue() {
			return (T) (v7.new NullUndefineReference());
		}

	}

	/**
	 * Класс Numeric. Cодержит методы и свойства хранения данных в формате числовых
	 * значений.
	 */
	public final class Numeric extends Reference {

		Numeric() {
			super(null, 0, "Число", "", "");
		}

		/**
		 * Null becomes '0'; other values use toString, so a BigDecimal keeps its scale and 12.50
		 * stays '12.50'.
		 */
		@Override
		String toInnerValue(final Object obj) {
			if (obj == null) {
				return "0";
			}
			return obj.toString();
		}

		@Override
		final char symbol() {
			return 'N';
		}

		/**
		 * Relies on the qualifier that Qualifier.fromInnerValue stores in result before delegating
		 * here.
		 */
		@Override
		<T> T fromInnerValue(final V7.ResultSet result) {
			final Qualifier qualifier = result.getQualifier();
			// Periodic values live in char(23) columns, as typeSQL chooses, so they are parsed
			// from trimmed text; other values are read as a numeric column.
			if (qualifier.isPeriodical())
				return (T) new BigDecimal(result.getString().trim());
			return (T) result.getBigDecimal();
		}

		@Override
		<T> T NullValue() {
			// Zero with scale 0.
			return (T) BigDecimal.valueOf(0);
		}

	}

	/**
	 * Класс Date. Cодержит методы и свойства хранения данных в формате даты.
	 */
	public final class Date extends Reference {
		Date() {
			super(null, 0, "Дата", "", "");
		}

		@Override
		String toInnerValue(final Object obj) {
			if (obj == null || ((java.util.Date) obj).getTime() == 0) {
				// Null and the empty date of NullValue are written as this fixed eight-digit string.
				return "17530101";
			}
			// Other dates use yyyyMMdd, the same eight-character width as the fixed empty value.
			return new SimpleDateFormat("yyyyMMdd").format((java.util.Date) obj);
		}

		/**
		 * Text form used for periodic fields: dd.MM.yyyy, ten characters. Null gives the
		 * same-width pattern of blanks and dots, which fromInnerValue maps back to the epoch date.
		 */
		String toInnerPeriodicValue(final Object obj) {
			if (obj == null) {
				return "  .  .    ";
			}
			return new SimpleDateFormat("dd.MM.yyyy").format((java.util.Date) obj);
		}

		@Override
		final char symbol() {
			return 'D';
		}

		@Override
		<T> T fromInnerValue(final V7.ResultSet result) {
			final Qualifier qualifier = result.getQualifier();
			// Periodic dates come back as text: the blank pattern gives Date(0), matching
			// NullValue, and any other text is parsed as dd.MM.yyyy.
			if (qualifier.isPeriodical()) {
				final String value = result.getString();
				if (value.equals("  .  .    "))
					return (T) new java.util.Date(0);
				try {
					return (T) new SimpleDateFormat("dd.MM.yyyy").parse(value);
				} catch (final ParseException e) {
					throw new ExceptionAdapter(e);
				}
			}
			// Non-periodic dates are read from a datetime column.
			return (T) result.getDate();
		}

		@Override
		<T> T NullValue() {
			// The epoch date serves as the empty date; toInnerValue writes it with the same fixed
			// string as null, so the two cannot be told apart once stored.
			return (T) new java.util.Date(0);
		}
	}

	/**
	 * Класс Row. Cодержит методы и свойства хранения данных в формате строк.
	 */
	public final class Row extends Reference {
		Row() {
			super(null, 0, "Строка", "", "");
		}

		@Override
		String toInnerValue(Object obj) {
			// Null becomes the empty string; other values use toString.
			if (obj == null)
				return "";
			return obj.toString();
		}

		@Override
		final char symbol() {
			return 'S';
		}

		@Override
		<T> T fromInnerValue(final V7.ResultSet result) {
			final Qualifier qualifier = result.getQualifier();
			// A qualifier with length 0 returns the text as read; any other length trims it,
			// removing the padding a char(length) column adds, so 'abc' stored in char(10) comes
			// back as 'abc'. trim also removes leading spaces.
			if (qualifier.getLength() == 0)
				return (T) result.getString();
			return (T) result.getString().trim();
		}

		@Override
		<T> T NullValue() {
			return (T) "";
		}
	}

	/**
	 * Класс Catalog. Cодержит методы и свойства хранения данных в формате
	 * справочных объектов платформы 1С.
	 */
	public final class Catalog extends Reference implements Distribution {
		final int lengthCode;
		final int lengthName;
		final int countLevel;
		final int presentation;
		/**
		 * Owning catalog, built or found by createObject when token 4 is nonzero; null otherwise.
		 */
		final Catalog owner;
		/**
		 * Fields of this catalog in token order, each found or built by createProperty.
		 */
		final ArrayList<Metadatas.Property> propertys = new ArrayList<>();
		/**
		 * Distribution rule from the 'Distribution ruler' child; null only for the base instance.
		 */
		final DistributionRule rule;

		/**
		 * Возвращает владельца справочника.
		 */
		public Catalog getOwner() {
			return owner;
		}

		/**
		 * Возвращает вид представления объекта; -1 для справочника без уточнения вида.
		 */
		public int getPresentation() {
			if (getId() != 0)
				return presentation;
			return -1;
		}

		/**
		 * Возвращает строковое представление вида справочника.
		 */
		@Override
		public String toString() {
			if (getId() == 0)
				return "Справочник";
			return new StringBuilder("Справочник.").append(getName()).toString();
		}

		/**
		 * Base instance with id 0 and no locator: fromInnerValue on it decodes the kind from the
		 * value itself, getPresentation returns -1 and the rule is null.
		 */
		Catalog() {
			super(null, 0, "", "", "");
			this.lengthCode = 0;
			this.lengthName = 0;
			this.countLevel = 0;
			this.presentation = 0;
			this.owner = null;
			this.rule = null;
		}

		/**
		 * Reads settings from token positions 4, 5, 9, 10 and 12, then its fields from the
		 * 'Params' child and finally the distribution rule.
		 */
		Catalog(final Token token) {
			super("Справочник", token);
			final List<Token> tokens = token.getTokens();
			// A nonzero owner id is resolved at once through createObject, which may build the
			// owner from the 'SbCnts' section before this catalog finishes.
			if (tokens.get(4).getInteger() != 0)
				this.owner = (Catalog) createObject(CATALOG, tokens.get(4).getInteger());
			else
				this.owner = null;
			this.lengthCode = tokens.get(5).getInteger();
			this.lengthName = tokens.get(9).getInteger();
			this.presentation = tokens.get(10).getInteger();
			this.countLevel = tokens.get(12).getInteger();
			Token ltoken = token.getById("Params");
			Iterator<Token> liter = ltoken.getChilds().iterator();
			while (liter.hasNext()) {
				// Passes this catalog's locator, so each field gets a 'Справочник.Name.Field'
				// locator and selectTypes can reach it with three parts.
				propertys.add(createProperty(locator, liter.next()));
			}
			// DistributionRule turns a null token into its default rule.
			rule = new DistributionRule(token.getById("Distribution ruler"));
		}

		/**
		 * Длина кода в символах.
		 */
		public int getLengthCode() {
			return lengthCode;
		}

		/**
		 * Длина наименования в символах.
		 */
		public int getLengthName() {
			return lengthName;
		}

		/**
		 * Количество уровней.
		 */
		public int getCountLevel() {
			return countLevel;
		}

		public List<Metadatas.Property> getPropertys() {
			return Collections.<Metadatas.Property>unmodifiableList(propertys);
		}

		/**
		 * Builds a new read-only list of the fields whose isPeriodical is false, in declaration
		 * order; getPeriodicalPropertys below returns the complement.
		 */
		public List<Metadatas.Property> getNonPeriodicalPropertys() {
			ArrayList<Property> result = new ArrayList<Property>();
			Iterator<Metadatas.Property> iter = propertys.iterator();
			while (iter.hasNext()) {
				Metadatas.Property property = iter.next();
				if (property.isPeriodical())
					continue;
				result.add(property);
			}
			return Collections.<Property>unmodifiableList(result);
		}

		public List<Metadatas.Property> getPeriodicalPropertys() {
			ArrayList<Property> result = new ArrayList<Property>();
			Iterator<Metadatas.Property> iter = propertys.iterator();
			while (iter.hasNext()) {
				Metadatas.Property property = iter.next();
				if (property.isPeriodical() == false)
					continue;
				result.add(property);
			}
			return Collections.<Property>unmodifiableList(result);
		}

		/**
		 * Throws IndexOutOfBoundsException for an index outside the list.
		 */
		public Metadatas.Property getProperty(final int index) {
			return propertys.get(index);
		}

		/**
		 * Linear search by id; null when no field matches, and addPerformance stores that null as
		 * the performance value.
		 */
		Property getPropertyById(final int id) {
			Metadatas.Property property;
			for (final Iterator<Metadatas.Property> iter = propertys.iterator(); iter.hasNext(); ) {
				property = iter.next();
				if (property.getId() == id)
					return property;
			}

			return null;
		}

		/**
		 * Case-insensitive name match; the first field found wins and null is returned when none
		 * matches.
		 */
		public Metadatas.Property getProperty(final String name) {
			Metadatas.Property property = null;
			for (final Iterator<Metadatas.Property> iter = propertys.iterator(); iter.hasNext(); ) {
				property = iter.next();
				if (property.getName().equalsIgnoreCase(name))
					return property;
			}
			return null;
		}

		@Override
		final char symbol() {
			return 'B';
		}

		@Override
		public DistributionRule getRule() {
			return rule;
		}

		@Override
		<T> T fromInnerValue(final V7.ResultSet result) {
			// The base instance reads a 13-character value: the base-36 kind id in positions 0 to
			// 4 and the object id in 4 to 13. For '   A     5   ' the kind id 'A' is 10 in base 36
			// and the id string is '     5   '.
			final String value = result.getString();
			if (id == 0) {
				final String vidPart = value.substring(0, 4);
				final String idPart = value.substring(4, 13);
				final Reference type = getType(symbol(), Integer.valueOf(vidPart.trim(), 36));
				// An empty id gives an empty reference typed with this base instance, not with the
				// decoded kind.
				if (idPart.equals("     0   "))
					return (T) (v7.new NullCatalogReference(this));
				return (T) (v7.new CatalogReference(idPart, type));
			}
			// A specific catalog stores only the 9-character id in positions 0 to 9.
			final String idPart = value.substring(0, 9);
			if (idPart.equals("     0   "))
				return (T) (v7.new NullCatalogReference(this));
			return (T) (v7.new CatalogReference(idPart, this));
		}

		@Override
		<T> T NullValue() {
			return (T) (v7.new NullCatalogReference(this));
		}
	}

	/**
	 * Класс Document. Cодержит методы и свойства хранения данных в формате
	 * документов платформы 1С.
	 */
	public final class Document extends Reference implements Distribution {
		final int lengthCode;
		final int periodicalCode;
		final int typeCode;
		final int autoNumerationCode;
		final boolean uniqueCode;
		final boolean autoNumerationLine;
		final boolean autoMovements;
		final boolean operativeRecording;
		final boolean accountingRecording;
		final boolean staffRecording;
		final int createOperation;
		final boolean editActivity;
		final boolean inputOnAuthority;
		final int journal;
		final boolean permitClose;
		final DistributionRule rule;

		public boolean isPermitClose() {
			return permitClose;
		}

		/**
		 * Table-part fields in token order, found or built by createTableProperty.
		 */
		final ArrayList<TableProperty> detail = new ArrayList<>();
		/**
		 * Header fields in token order, found or built by createHeadProperty.
		 */
		final ArrayList<Qualifier> propertys = new ArrayList<>();

		Document() {
			super(null, 0, "", "", "");
			this.lengthCode = 0;
			this.periodicalCode = 0;
			this.typeCode = 0;
			this.autoNumerationCode = 0;
			this.uniqueCode = false;
			this.autoNumerationLine = false;
			this.autoMovements = false;
			this.operativeRecording = false;
			this.accountingRecording = false;
			this.staffRecording = false;
			this.createOperation = 0;
			this.editActivity = false;
			this.inputOnAuthority = false;
			this.journal = 0;
			this.permitClose = false;
			this.rule = null;
		}

		/**
		 * Reads the document settings from fixed token positions 4 to 21, then header fields from
		 * 'Head Fields', table fields from 'Table Fields' and the distribution rule.
		 */
		Document(final Token token) {
			super("Документ", token);
			final List<Token> tokens = token.getTokens();
			this.lengthCode = tokens.get(4).getInteger();
			this.periodicalCode = tokens.get(5).getInteger();
			this.typeCode = tokens.get(6).getInteger();
			this.autoNumerationCode = tokens.get(7).getInteger();
			this.journal = tokens.get(8).getInteger();
			this.uniqueCode = tokens.get(10).getBoolean();
			this.operativeRecording = tokens.get(12).getBoolean();
			this.staffRecording = tokens.get(13).getBoolean();
			this.accountingRecording = tokens.get(14).getBoolean();
			this.inputOnAuthority = tokens.get(16).getBoolean();
			this.createOperation = tokens.get(17).getInteger();
			this.autoNumerationLine = tokens.get(18).getBoolean();
			this.autoMovements = tokens.get(19).getBoolean();
			this.editActivity = tokens.get(20).getBoolean();
			this.permitClose = tokens.get(21).getBoolean();
			Token ltoken;
			Iterator<Token> liter;
			ltoken = token.getById("Head Fields");
			liter = ltoken.getChilds().iterator();
			Qualifier property;
			while (liter.hasNext()) {
				// Header and table fields both receive 'Документ.Name.Field' locators.
				property = createHeadProperty(locator, liter.next());
				propertys.add(property);
			}
			ltoken = token.getById("Table Fields");
			liter = ltoken.getChilds().iterator();
			while (liter.hasNext()) {
				TableProperty tprop = createTableProperty(locator, liter.next());
				detail.add(tprop);
			}
			rule = new DistributionRule(token.getById("Distribution ruler"));
		}

		public int getJournal() {
			return journal;
		}

		public int getCreateOperation() {
			return createOperation;
		}

		public int getTypeCode() {
			return typeCode;
		}

		public boolean isAccountingRecording() {
			return accountingRecording;
		}

		public boolean isAutoDeleteMovements() {
			return autoMovements;
		}

		public int getAutoNumerationCode() {
			return autoNumerationCode;
		}

		public boolean isAutoNumerationLine() {
			return autoNumerationLine;
		}

		public boolean isInputOnAuthority() {
			return inputOnAuthority;
		}

		public boolean isOperativeRecording() {
			return operativeRecording;
		}

		public boolean isStaffRecording() {
			return staffRecording;
		}

		public boolean isEditActivity() {
			return editActivity;
		}

		public boolean isUniqueCode() {
			return uniqueCode;
		}

		/**
		 * Returns the same value as getAutoNumerationCode.
		 */
		public int isAutoNumerationCode() {
			return autoNumerationCode;
		}

		public int getLengthCode() {
			return lengthCode;
		}

		public int getPeriodicalCode() {
			return periodicalCode;
		}

		public List<TableProperty> getDetail() {
			return Collections.<TableProperty>unmodifiableList(detail);
		}

		/**
		 * Возвращает строковое представление вида документа.
		 */
		@Override
		public String toString() {
			if (getId() == 0)
				return "Документ";
			return new StringBuilder("Документ.").append(getName()).toString();
		}

		public List<Qualifier> getPropertys() {
			return Collections.<Qualifier>unmodifiableList(propertys);
		}

		public TableProperty getPropertyDetail(final int index) {
			return detail.get(index);
		}

		/**
		 * Case-insensitive name match over the table fields only; header fields are searched by
		 * getProperty(String).
		 */
		public TableProperty getPropertyDetail(final String name) {
			TableProperty property = null;
			for (final Iterator<TableProperty> iter = detail.iterator(); iter.hasNext(); ) {
				property = iter.next();
				if (property.getName().equalsIgnoreCase(name))
					return property;
			}

			return null;
		}

		public Qualifier getProperty(final int index) {
			return propertys.get(index);
		}

		public Qualifier getProperty(final String name) {
			Qualifier property = null;
			for (final Iterator<Qualifier> iter = propertys.iterator(); iter.hasNext(); ) {
				property = iter.next();
				if (property.getName().equalsIgnoreCase(name))
					return property;
			}

			return null;
		}

		@Override
		final char symbol() {
			return 'O';
		}

		@Override
		public DistributionRule getRule() {
			return rule;
		}

		@Override
		<T> T fromInnerValue(final V7.ResultSet result) {
			final String value = result.getString();
			// Same layout as Catalog.fromInnerValue: 13 characters with kind and id for the base
			// instance, 9 characters of id for a specific document kind.
			if (id == 0) {
				final String idPart = value.substring(4, 13);
				final String vidPart = value.substring(0, 4);
				final Reference type = getType(symbol(), Integer.valueOf(vidPart.trim(), 36));
				if (idPart.equals("     0   "))
					return (T) (v7.new NullDocumentReference(this));
				return (T) (v7.new DocumentReference(idPart, type));
			}
			final String idPart = value.substring(0, 9);
			if (idPart.equals("     0   "))
				return (T) (v7.new NullDocumentReference(this));
			return (T) (v7.new DocumentReference(idPart, this));
		}

		@Override
		<T> T NullValue() {
			return (T) (v7.new NullDocumentReference(this));
		}
	}

	/**
	 * Класс Enumeration. Cодержит методы и свойства хранения данных в формате
	 * перечислений платформы 1С.
	 */
	public final class Enumeration extends Reference {

		public Enumeration() {
			super(null, 0, "", "", "");
		}

		/**
		 * Values come from the 'EnumVal' child; each becomes an EnumerationValue with a
		 * 'Перечисление.Name.Value' locator.
		 */
		Enumeration(final Token token) {
			super("Перечисление", token);
			Token ltoken = token.getById("EnumVal");
			Iterator<Token> iter = ltoken.getChilds().iterator();
			while (iter.hasNext()) {
				propertys.add(createEnumerationValue(locator, iter.next()));
			}
		}

		/**
		 * Declared after the constructors, yet initialized before their bodies run, as every
		 * instance field initializer is.
		 */
		final ArrayList<Reference> propertys = new ArrayList<>();

		/**
		 * Возвращает строковое представление вида перечисления.
		 */
		@Override
		public String toString() {
			if (getId() == 0)
				return "Перечисление";
			return new StringBuilder("Перечисление.").append(getName()).toString();
		}

		public List<Reference> getPropertys() {
			return Collections.<Reference>unmodifiableList(propertys);
		}

		public Reference getProperty(final int index) {
			return propertys.get(index);
		}

		public Reference getProperty(final String name) {
			Reference property = null;
			for (final Iterator<Reference> iter = propertys.iterator(); iter.hasNext(); ) {
				property = iter.next();
				if (property.getName().equalsIgnoreCase(name))
					return property;
			}

			return null;
		}

		@Override
		final char symbol() {
			return 'E';
		}

		/**
		 * Enumeration columns hold only the 9-character id of the value in positions 0 to 9;
		 * unlike catalogs there is no separate branch for the base instance.
		 */
		@Override
		<T> T fromInnerValue(final V7.ResultSet result) {
			final String value = result.getString();
			final String idPart = value.substring(0, 9);
			if (idPart.equals("     0   "))
				return (T) (v7.new NullEnumerationReference(this));
			return (T) (v7.new EnumerationReference(idPart, this));
		}

		@Override
		<T> T NullValue() {
			return (T) (v7.new NullEnumerationReference(this));
		}
	}

	/**
	 * Класс EnumerationValue. Значение перечисления.
	 */
	public final class EnumerationValue extends Reference {

		/**
		 * One named value of an enumeration; it registers in types like other token-built objects
		 * but holds and decodes no stored values.
		 */
		public EnumerationValue(String locator, Token token) {
			super(locator, token);
		}

		/**
		 * Symbol 0 means getType with a type letter never finds it; it is reachable by id or
		 * through its enumeration.
		 */
		@Override
		final char symbol() {
			return 0;
		}

		@Override
		<T> T fromInnerValue(V7.ResultSet result) {
			return null;
		}

		@Override
		<T> T NullValue() {
			return null;
		}

	}

	/**
	 * Абстрактный класс Qualifier. Cодержит описание классов реквизитов
	 * метаданных.
	 */
	public abstract class Qualifier extends Reference {
		/**
		 * Kind of value this field holds; toInnerValue, fromInnerValue, NullValue and typeSQL all
		 * branch on it.
		 */
		final Reference type;
		final int length;
		final int precision;
		final boolean isNonNegative;
		final boolean isSharedTriadas;

		/**
		 * Short constructor: the type is the Undefine base instance, which must already be
		 * registered, and length, precision and flags are zero.
		 */
		Qualifier(final String locator, final int id, final String name, final String comment, final String synonym) {
			super(locator, id, name, comment, synonym);
			this.type = Metadatas.this.getType(Metadatas.this.UNDEFINE, 0);
			this.length = 0;
			this.precision = 0;
			this.isNonNegative = false;
			this.isSharedTriadas = false;
		}

		/**
		 * Token positions: 4 is the type letter, 5 length, 6 precision, 7 type id, 8 non-negative
		 * flag and 9 triad flag; subclasses read their own settings from position 10 on.
		 */
		Qualifier(final String locator, final Token token) {
			super(locator, token);
			final List<Token> tokens = token.getTokens();
			// createObject returns the registered kind for the letter and id or builds it from its
			// root section; for a primitive letter with id 0 it finds the base instance made by
			// the Metadatas constructor.
			this.type = createObject(tokens.get(4).getChar(), tokens.get(7).getInteger());
			this.length = tokens.get(5).getInteger();
			this.precision = tokens.get(6).getInteger();
			this.isNonNegative = tokens.get(8).getBoolean();
			this.isSharedTriadas = tokens.get(9).getBoolean();
		}

		/**
		 * Признак периодического реквизита.
		 */
		abstract public boolean isPeriodical();

		/**
		 * Количество символов строкового значения.
		 */
		public int getLength() {
			return length;
		}

		/**
		 * Количество десятичных разрядов числового значения.
		 */
		public int getPrecision() {
			return precision;
		}

		/**
		 * Возвращает тип данных.
		 */
		public Reference getType() {
			return type;
		}

		/**
		 * Разрешено использовать только неотрицательные значения.
		 */
		public boolean isNonNegative() {
			return isNonNegative;
		}

		/**
		 * Разделение значений на триады.
		 */
		public boolean isSharedTriadas() {
			return isSharedTriadas;
		}

		@Override
		public String toString() {
			return new StringBuilder(String.valueOf(getName())).append(" <").append(type.toString()).append(">").toString();
		}

		@Override
		String toInnerValue(final Object obj) {
			// Periodic dates use the dd.MM.yyyy text stored in char(23), not the yyyyMMdd form
			// used for plain date columns.
			if (isPeriodical() && type instanceof Metadatas.Date)
				return ((Date) type).toInnerPeriodicValue(obj);
			return type.toInnerValue(obj);
		}

		@Override
		<T> T fromInnerValue(final V7.ResultSet result) {
			// The qualifier must be stored before delegating, because Numeric, Date and Row read
			// it back from result to pick their branch.
			result.setQualifier(this);
			// A periodic value with no row at the date comes as NULL and gives the empty value.
			if (isPeriodical() && result.getString() == null)
				return NullValue();
			return type.fromInnerValue(result);
		}

		@Override
		<T> T NullValue() {
			// Periodic date fields default to Date(0), the value Date.fromInnerValue returns for
			// blank periodic text.
			if (isPeriodical() && type instanceof Metadatas.Date)
				return (T) new java.util.Date(0);
			return type.NullValue();
		}

		/**
		 * Fields have symbol 0, so getType with a type letter never matches them; they are found
		 * by id only.
		 */
		@Override
		char symbol() {
			return 0;
		}

		/**
		 * Checks run in order and the first match wins. Undefine and any periodic field take
		 * char(23) before the Row, Numeric and Date checks, so a periodic string field of length
		 * 50 is still char(23). Numeric gives numeric(length,precision), e.g. numeric(15,2); a
		 * reference to a base instance takes char(13) for kind plus id, and a specific reference
		 * char(9).
		 */
		public String typeSQL() {
			if (type instanceof Metadatas.Undefine)
				return "char(23)";
			if (isPeriodical())
				return "char(23)";
			if (type instanceof Metadatas.Row)
				return "char(" + length + ")";
			if (type instanceof Metadatas.Numeric)
				return "numeric(" + length + "," + precision + ")";
			if (type instanceof Metadatas.Date)
				return "datetime";
			if (type.getId() == 0)
				return "char(13)";
			return "char(9)";
		}
	}

	/**
	 * Интерфейс Distribution определяет метод распределения данных по
	 * разделителям.
	 */
	public interface Distribution {
		/**
		 * Rule for spreading an object's data by area; Catalog, Document, Constanta, Calendar and
		 * Plan implement it, and the base instances of the four that have one return null.
		 */
		DistributionRule getRule();
	}

	/**
	 * Класс Property. Cодержит методы и реквизиты метаданных справочного объекта.
	 */
	public final class Property extends Qualifier {
		final boolean isSorted;
		final boolean isModifyDocument;
		final boolean isModifyManual;
		final boolean isUseElement;
		final boolean isUseGroup;
		final boolean isSelection;
		final boolean isPeriodical;

		@Override
		String toInnerValue(Object obj) {
			if (isPeriodical() && obj instanceof Metadatas.Date) {
				if (obj == null)
					return "  .  .    ";
				return new SimpleDateFormat("dd.MM.yyyy").format((Date) obj);
			} else
				return super.toInnerValue(obj);
		}

		/**
		 * Reads positions 10 to 16 after the common Qualifier layout; the periodic flag from token
		 * 10 decides the char(23) width in typeSQL and the periodic text forms in Qualifier.
		 */
		public Property(final String locator, final Token token) {
			super(locator, token);
			final List<Token> tokens = token.getTokens();
			this.isPeriodical = tokens.get(10).getBoolean();
			this.isUseElement = tokens.get(11).getBoolean();
			this.isUseGroup = tokens.get(12).getBoolean();
			this.isSorted = tokens.get(13).getBoolean();
			this.isModifyManual = tokens.get(14).getBoolean();
			this.isModifyDocument = tokens.get(15).getBoolean();
			this.isSelection = tokens.get(16).getBoolean();
		}

		/**
		 * Признак сортировки по реквизиту.
		 */
		public boolean isSorted() {
			return isSorted;
		}

		/**
		 * Признак изменения значения документами.
		 */
		public boolean isModifyDocument() {
			return isModifyDocument;
		}

		/**
		 * Признак ручного изменения значения.
		 */
		public boolean isModifyManual() {
			return isModifyManual;
		}

		/**
		 * Использование реквизита для элемента.
		 */
		public boolean isUseElement() {
			return isUseElement;
		}

		/**
		 * Использование реквизита для группы.
		 */
		public boolean isUseGroup() {
			return isUseGroup;
		}

		/**
		 * Признак отбора по реквизиту.
		 */
		public boolean isSelection() {
			return isSelection;
		}

		public boolean isPeriodical() {
			return isPeriodical;
		}
	}

	/**
	 * Класс TableProperty. Cодержит методы и реквизиты метаданных табличной части
	 * документа.
	 */
	public final class TableProperty extends Qualifier {
		final boolean total;

		/**
		 * Token 10 is the total flag; table fields are never periodical.
		 */
		TableProperty(final String locator, final Token token) {
			super(locator, token);
			final List<Token> tokens = token.getTokens();
			this.total = tokens.get(10).getBoolean();
		}

		public boolean isTotal() {
			return total;
		}

		public boolean isPeriodical() {
			return false;
		}
	}

	/**
	 * Класс Figure. Ресурс регистра.
	 */
	public final class Figure extends Qualifier {
		Figure(final String locator, final Token token) {
			super(locator, token);
		}

		public boolean isPeriodical() {
			return false;
		}
	}

	/**
	 * Класс Dimension. Измерение регистра.
	 */
	public final class Dimension extends Qualifier {
		final boolean isSelectTotals;

		/**
		 * Token 10 is the select-totals flag; locators take the 'Регистр.Name.Dimension' form.
		 */
		public Dimension(final String locator, final Token token) {
			super(locator, token);
			final List<Token> tokens = token.getTokens();
			this.isSelectTotals = tokens.get(10).getBoolean();
		}

		public boolean isSelectTotals() {
			return isSelectTotals;
		}

		public boolean isPeriodical() {
			return false;
		}
	}

	/**
	 * Класс Field. Реквизит регистра.
	 */
	public final class Field extends Qualifier {
		Field(final String locator, final Token token) {
			super(locator, token);
		}

		public boolean isPeriodical() {
			return false;
		}
	}

	/**
	 * Класс HeadProperty. Cодержит методы и реквизиты метаданных шапки документа.
	 */
	public final class HeadProperty extends Qualifier {
		HeadProperty(final String locator, final Token token) {
			super(locator, token);
		}

		public boolean isPeriodical() {
			return false;
		}
	}

	/**
	 * Класс EntryProperty. Cодержит методы и реквизиты метаданных проводки плана
	 * счетов.
	 */
	public final class EntryProperty extends Qualifier {
		final boolean isSelection;

		/**
		 * Locator is 'РеквизитПроводки.Name'; token 10 is the selection flag, and parseBuh fills
		 * three lists with these objects.
		 */
		public EntryProperty(final Token token) {
			super("РеквизитПроводки", token);
			final List<Token> tokens = token.getTokens();
			this.isSelection = tokens.get(10).getBoolean();
		}

		public boolean isSelection() {
			return isSelection;
		}

		public boolean isPeriodical() {
			return false;
		}
	}

	/**
	 * Класс AccountProperty. Cодержит методы и реквизиты метаданных счета плана
	 * счетов.
	 */
	public final class AccountProperty extends Qualifier {
		final boolean isPeriodical;

		/**
		 * Here token 11, not 10, holds the periodic flag.
		 */
		public AccountProperty(final Token token) {
			super("РеквизитСчета", token);
			final List<Token> tokens = token.getTokens();
			this.isPeriodical = tokens.get(11).getBoolean();
		}

		public boolean isPeriodical() {
			return isPeriodical;
		}

		/**
		 * An empty value is an empty account reference whatever the field's type.
		 */
		@Override
		<T> T NullValue() {
			return (T) (v7.new NullAccountReference());
		}
	}

	/**
	 * Класс Constanta. Cодержит методы и реквизиты метаданных константы.
	 */
	public final class Constanta extends Qualifier implements Distribution {
		final boolean isPeriodical;

		final DistributionRule rule;

		/**
		 * Locator is 'Константа.Name'; token 10 is the periodic flag, followed by the distribution
		 * rule.
		 */
		public Constanta(final Token token) {
			super("Константа", token);
			final List<Token> tokens = token.getTokens();
			this.isPeriodical = tokens.get(10).getBoolean();
			rule = new DistributionRule(token.getById("Distribution ruler"));
		}

		public boolean isPeriodical() {
			return isPeriodical;
		}

		public DistributionRule getRule() {
			return rule;
		}
	}

	/**
	 * Класс CommonProperty. Содержит методы и свойства общего реквизита.
	 */
	public final class CommonProperty extends Qualifier {
		/**
		 * Признак отбора по реквизиту.
		 */
		public boolean isSelection() {
			return isSelection;
		}

		final boolean isSelection;

		/**
		 * Locator is 'ОбщийРеквизит.Name'; token 10 is the selection flag.
		 */
		CommonProperty(final Token token) {
			super("ОбщийРеквизит", token);
			final List<Token> tokens = token.getTokens();
			this.isSelection = tokens.get(10).getBoolean();
		}

		public boolean isPeriodical() {
			return false;
		}
	}

	/**
	 * Класс SubcontoKind. Содержит методы и свойства хранения данных в формате
	 * вида субконто.
	 */
	public final class SubcontoKind extends Qualifier {
		/**
		 * Catalog fields named by tokens 11 and 12; getType(int) gives null for id 0 or an id not
		 * yet registered.
		 */
		final Metadatas.Property price;
		final Metadatas.Property currencyPrice;
		final boolean isSelection;
		final boolean isFastSelection;
		final boolean isPermitEmpty;

		/**
		 * Presentation entries added through addPerformance, in call order.
		 */
		final ArrayList<Performance> performances = new ArrayList<>();

		/**
		 * Base instance; it relies on the Undefine instance being registered first, as the
		 * Metadatas constructor arranges.
		 */
		SubcontoKind() {
			super(null, 0, "", "", "");
			this.price = null;
			this.currencyPrice = null;
			this.isSelection = false;
			this.isFastSelection = false;
			this.isPermitEmpty = false;
		}

		/**
		 * The value type comes from tokens 4 and 7 through Qualifier. The price fields are found
		 * by id only, so catalogs and their fields must be parsed before subconto kinds, as open
		 * does.
		 */
		SubcontoKind(final Token token) {
			super("ВидСубконто", token);
			final List<Token> tokens = token.getTokens();
			this.isSelection = tokens.get(10).getBoolean();
			this.price = (Property) Metadatas.this.getType(tokens.get(11).getInteger());
			this.currencyPrice = (Property) Metadatas.this.getType(tokens.get(12).getInteger());
			this.isFastSelection = tokens.get(14).getBoolean();
			this.isPermitEmpty = tokens.get(15).getBoolean();
		}

		@Override
		final char symbol() {
			return 'K';
		}

		/**
		 * Возвращает строковое представление вида субконто.
		 */
		@Override
		public String toString() {
			if (id == 0)
				return "ВидСубконто";
			return new StringBuilder("ВидСубконто.").append(getName()).toString();
		}

		@Override
		<T> T fromInnerValue(final V7.ResultSet result) {
			// The base instance reads only a 4-character base-36 kind id and '   0' is the empty
			// kind; other instances decode through their value type.
			if (getId() == 0) {
				final String value = result.getString();
				final String vidPart = value.substring(0, 4);
				if (vidPart.equals("   0"))
					return (T) (v7.new NullSubcontoKindReference());
				return (T) (v7.new SubcontoKindReference(Integer.valueOf(vidPart.trim(), 36)));
			}
			return type.fromInnerValue(result);
		}

		@Override
		String toInnerValue(final Object obj) {
			// The base instance writes a kind id: null gives '   0' followed by 6 spaces, 10
			// characters, and a reference returns its own id.
			if (id == 0) {
				if (obj == null)
					return String.format("%1$4S      ", "   0");
				return ((V7.SubcontoKindReference) obj).getId();
			}
			return type.toInnerValue(obj);
		}

		/**
		 * Признак быстрого выбора.
		 */
		public boolean isFastSelection() {
			return isFastSelection;
		}

		/**
		 * Признак отбора.
		 */
		public boolean isSelection() {
			return isSelection;
		}

		/**
		 * Представления вида субконто.
		 */
		public List<Performance> getPerformances() {
			return Collections.<Performance>unmodifiableList(performances);
		}

		/**
		 * Признак разрешения пустого значения.
		 */
		public boolean isPermitEmpty() {
			return isPermitEmpty;
		}

		/**
		 * Реквизит учетной цены.
		 */
		public Metadatas.Property getPrice() {
			return price;
		}

		/**
		 * Реквизит валюты учетной цены.
		 */
		public Metadatas.Property getCurrencyPrice() {
			return currencyPrice;
		}

		/**
		 * One presentation entry: value is either a negative Integer code or a catalog field, with
		 * a title and a new-line flag.
		 */
		class Performance {
			final Object value;
			final String title;
			boolean newLine;

			public Object getValue() {
				return value;
			}

			public String getTitle() {
				return title;
			}

			public boolean isNewLine() {
				return newLine;
			}

			Performance(final Object property, final String title, final boolean newLine) {
				value = property;
				this.title = title;
				this.newLine = newLine;
			}
		}

		/**
		 * Negative ids are kept as the number itself, positive ids are resolved to a field of this
		 * kind's type, and 0 adds nothing. A positive id requires the type to be a Catalog, or the
		 * cast fails.
		 */
		void addPerformance(final int id, final String title, final boolean newLine) {
			if (id < 0) {
				performances.add(new Performance(id, title, newLine));
			} else if (id > 0) {
				final Catalog type = (Catalog) getType();
				performances.add(new Performance(type.getPropertyById(id), title, newLine));
			}
		}

		@Override
		public boolean isPeriodical() {
			return false;
		}
	}

	/**
	 * Класс DistributionRule. Правило распределения данных объекта метаданных.
	 */
	public final class DistributionRule {
		final char area;
		final String additionally;
		final boolean autoRegistration;
		final boolean isNull;

		/**
		 * A null token gives the default rule: area 'W', empty additional text, auto-registration
		 * on and isNull true. Otherwise tokens 1, 2 and 3 give area, additional text and
		 * auto-registration; token 0 is not read.
		 */
		DistributionRule(final Token token) {
			if (token == null) {
				isNull = true;
				area = 'W';
				additionally = "";
				autoRegistration = true;
			} else {
				final List<Token> tokens = token.getTokens();
				this.area = tokens.get(1).getChar();
				this.additionally = tokens.get(2).getString();
				this.autoRegistration = tokens.get(3).getBoolean();
				isNull = false;
			}
		}

		public boolean isNull() {
			return isNull;
		}

		public char getArea() {
			return area;
		}

		public String getAdditionally() {
			return additionally;
		}

		public boolean isAutoRegistration() {
			return autoRegistration;
		}
	}

	/**
	 * Класс Calendar. Cодержит методы и свойства хранения данных в формате
	 * календарей.
	 */
	public final class Calendar extends Reference implements Distribution {
		final int startDay;
		final ArrayList<Integer> lengthDays = new ArrayList<>();
		final DistributionRule rule;

		public int getStartDay() {
			return startDay;
		}

		public List<Integer> getLengthDays() {
			return Collections.<Integer>unmodifiableList(lengthDays);
		}

		Calendar() {
			super(null, 0, "", "", "");

			this.startDay = 0;
			this.rule = null;
		}

		/**
		 * Token 4 is the start day; each child of 'Days' adds one day-length entry, in order.
		 */
		Calendar(final Token token) {
			super("Календарь", token);
			final List<Token> list = token.getTokens();
			this.startDay = list.get(4).getInteger();
			Token ltoken = token.getById("Days");
			Iterator<Token> liter = ltoken.getChilds().iterator();
			while (liter.hasNext()) {
				lengthDays.add(liter.next().getInteger());
			}
			rule = new DistributionRule(token.getById("Distribution ruler"));
		}

		@Override
		final char symbol() {
			return 'C';
		}

		/**
		 * Возвращает имя календаря.
		 */
		@Override
		public String toString() {
			return getName();
		}

		@Override
		public DistributionRule getRule() {
			return rule;
		}

		@Override
		<T> T fromInnerValue(final V7.ResultSet result) {
			// Reads the id from positions 4 to 13 of a 13-character value and parses it from base
			// 36; positions 0 to 4 are not read.
			final String value = result.getString();
			final String idPart = value.substring(4, 13);
			if (idPart.equals("     0   "))
				return (T) (v7.new NullCalendarReference());
			return (T) (v7.new CalendarReference(Integer.valueOf(idPart.trim(), 36)));
		}

		@Override
		String toInnerValue(Object obj) {
			// Writes the kind id directly followed by the id, with no padding added here; the
			// value must be a V7.CalendarReference.
			final V7.CalendarReference cal = (V7.CalendarReference) obj;
			return new StringBuilder(String.valueOf(cal.getVidId())).append(cal.getId()).toString();
		}

		@Override
		<T> T NullValue() {
			return (T) (v7.new NullCalendarReference());
		}
	}

	/**
	 * Класс Plan. Cодержит методы и реквизиты метаданных плана счетов.
	 */
	public final class Plan extends Reference implements Distribution {
		final String pattern;
		final ArrayList<AccountValue> accounts = new ArrayList<Metadatas.AccountValue>();
		final DistributionRule rule;

		/**
		 * This base instance has the locator 'ПланСчетов.' with an empty name; splitting it on
		 * dots yields one part, so selectTypes('ПланСчетов.*') does not list it.
		 */
		Plan() {
			super("ПланСчетов", 0, "", "", "");
			pattern = "";
			rule = null;
		}

		/**
		 * Token 4 is the code pattern; accounts come from the 'Accounts' child, each built with
		 * this plan as its owner.
		 */
		Plan(final Token token) {
			super("ПланСчетов", token);
			final List<Token> tokens = token.getTokens();
			this.pattern = tokens.get(4).getString();
			Token ltoken = token.getById("Accounts");
			Iterator<Token> liter = ltoken.getChilds().iterator();
			while (liter.hasNext()) {
				accounts.add(createAccount(liter.next(), this));
			}
			rule = new DistributionRule(token.getById("Distribution ruler"));
		}

		public List<AccountValue> getAccounts() {
			return Collections.<AccountValue>unmodifiableList(accounts);
		}

		/**
		 * Case-insensitive match on the account code; the first account in declaration order wins
		 * and null means no match.
		 */
		public AccountValue getAccount(final String code) {
			for (AccountValue acc : accounts) {
				if (acc.code.equalsIgnoreCase(code))
					return acc;
			}
			return null;
		}

		public String getPattern() {
			return pattern;
		}

		@Override
		public String toString() {
			if (id == 0)
				return "Счет";
			return new StringBuilder("Счет.").append(getName()).toString();
		}

		@Override
		final char symbol() {
			return 'T';
		}

		@Override
		public DistributionRule getRule() {
			return rule;
		}

		@Override
		<T> T fromInnerValue(final V7.ResultSet result) {
			final String value = result.getString();
			// значение содержит вид плана счетов и идентификатор счета
			if (id == 0) {
				final String vidPart = value.substring(0, 4);
				final String idPart = value.substring(4, 13);
				final Reference type = getType(symbol(), Integer.valueOf(vidPart.trim(), 36));
				if (idPart.equals("     0   "))
					return (T) (v7.new NullAccountReference());
				return (T) (v7.new AccountReference(idPart, type));
			}
			// значение содержит только идентификатор счета
			final String idPart = value.substring(0, 9);
			if (idPart.equals("     0   "))
				return (T) (v7.new NullAccountReference());
			return (T) (v7.new AccountReference(idPart, this));
		}

		@Override
		<T> T NullValue() {
			return (T) (v7.new NullAccountReference());
		}

	}

	/**
	 * Класс Plans. Cодержит методы и реквизиты метаданных набора планов счетов.
	 */
	public final class Plans extends Reference {
		/**
		 * Base kind for references to a whole plan of accounts; it has only this id-0 constructor.
		 */
		Plans() {
			super(null, 0, "", "", "");
		}

		@Override
		<T> T NullValue() {
			return (T) (v7.new NullPlanReference());
		}

		@Override
		<T> T fromInnerValue(final V7.ResultSet result) {
			// Reads a 4-character base-36 plan id; '   0' is the empty reference.
			final String value = result.getString();
			final String vidPart = value.substring(0, 4);
			if (vidPart.equals("   0"))
				return (T) (v7.new NullPlanReference());
			return (T) (v7.new PlanReference(Integer.valueOf(vidPart.trim(), 36)));
		}

		/**
		 * Null gives '   0' with 6 trailing spaces, 10 characters; otherwise the reference's id as
		 * V7.PlanReference returns it.
		 */
		@Override
		String toInnerValue(final Object obj) {
			if (obj == null)
				return String.format("%1$4S      ", "   0");
			return ((V7.PlanReference) obj).getId();
		}

		@Override
		final char symbol() {
			return 'P';
		}
	}

	/**
	 * Класс Algorithm. Cодержит методы и реквизиты метаданных вида расчета.
	 */
	public final class Algorithm extends Reference {
		final int priority;
		final ArrayList<Algorithm> displaces = new ArrayList<Metadatas.Algorithm>();
		final ArrayList<GroupAlgorithms> groups = new ArrayList<Metadatas.GroupAlgorithms>();

		/**
		 * Like the base Plan, the locator is the prefix with an empty name, so selectTypes with a
		 * two-part pattern does not list it.
		 */
		Algorithm() {
			super("ВидРасчета", 0, "", "", "");
			this.priority = 0;
		}

		/**
		 * Token 4 is the priority; the displaced algorithms are the children of token 4 inside
		 * token 7, and the groups come from 'InGroups'.
		 */
		Algorithm(final Token token) {
			super("ВидРасчета", token);
			final List<Token> tokens = token.getTokens();
			this.priority = tokens.get(4).getInteger();
			Iterator<Token> tokenPriorities = tokens.get(7).getTokens().get(4).getChilds().iterator();
			while (tokenPriorities.hasNext()) {
				Token prioritie = tokenPriorities.next();
				// Each displaced algorithm is looked up by id and, if absent, built from the root
				// entry keyed by the same token's text. This object is already registered, so a
				// reference back to it resolves to this partly built instance instead of
				// recursing.
				Algorithm algorithm = (Algorithm) getType(prioritie.getTokens().get(0).getInteger());
				if (algorithm == null)
					algorithm = new Algorithm(root.getById(prioritie.getTokens().get(0).getString()));
				displaces.add(algorithm);
			}
			Iterator<Token> tokenGroups = token.getById("InGroups").getChilds().iterator();
			while (tokenGroups.hasNext()) {
				Token group = tokenGroups.next();
				// Groups are found by id or built from root; a new GroupAlgorithms may in turn
				// build further algorithms, which find this one in the registry.
				GroupAlgorithms algorithm = (GroupAlgorithms) getType(group.getInteger());
				if (algorithm == null)
					algorithm = new GroupAlgorithms(root.getById(group.getString()));
				groups.add(algorithm);
			}
		}

		public int getPriority() {
			return priority;
		}

		public List<Algorithm> getDisplaces() {
			return Collections.<Algorithm>unmodifiableList(displaces);
		}

		public ArrayList<GroupAlgorithms> getGroups() {
			return groups;
		}

		@Override
		public String toString() {
			if (id == 0)
				return "ВидРасчета";
			return new StringBuilder("ВидРасчета.").append(getName()).toString();
		}

		@Override
		final char symbol() {
			return 'A';
		}

		@Override
		<T> T fromInnerValue(final V7.ResultSet result) {
			final String value = result.getString();
			// Reads the id from positions 4 to 13 and parses it from base 36; '     0   ' gives
			// the empty reference.
			final String idPart = value.substring(4, 13);
			if (idPart.equals("     0   "))
				return (T) (v7.new NullAlgorithmReference());
			return (T) (v7.new AlgorithmReference(Integer.valueOf(idPart.trim(), 36)));
		}

		@Override
		String toInnerValue(final Object obj) {
			// Writes the kind id directly followed by the id; the value must be a
			// V7.AlgorithmReference.
			final V7.AlgorithmReference alg = (V7.AlgorithmReference) obj;
			return new StringBuilder(String.valueOf(alg.getVidId())).append(alg.getId()).toString();
		}

		@Override
		<T> T NullValue() {
			return (T) (v7.new NullAlgorithmReference());
		}
	}

	/**
	 * Класс GroupAlgorithms. Группа видов расчета.
	 */
	public final class GroupAlgorithms extends Reference {
		final ArrayList<Algorithm> algorithms = new ArrayList<Algorithm>();

		/**
		 * Locator is 'ГруппаРасчетов.Name'; members come from 'Algs', each found by id or built on
		 * demand from root.
		 */
		GroupAlgorithms(final Token token) {
			super("ГруппаРасчетов", token);
			Iterator<Token> iterAlgorithms = token.getById("Algs").getChilds().iterator();
			while (iterAlgorithms.hasNext()) {
				final Token alg = iterAlgorithms.next();
				Algorithm algorithm = (Algorithm) getType(alg.getInteger());
				if (algorithm == null)
					algorithm = new Algorithm(root.getById(alg.getString()));
				algorithms.add(algorithm);
			}
		}

		public List<Algorithm> getAlgorithms() {
			return Collections.<Algorithm>unmodifiableList(algorithms);
		}

		@Override
		final char symbol() {
			return 0;
		}

		@Override
		public String toString() {
			if (getId() == 0)
				return "ГруппаРасчетов";
			return new StringBuilder("ГруппаРасчетов.").append(getName()).toString();
		}

		@Override
		<T> T fromInnerValue(final V7.ResultSet result) {
			return null;
		}

		@Override
		<T> T NullValue() {
			return null;
		}
	}

	/**
	 * Класс Stream. Cодержит методы и свойства хранения данных в формате
	 * последовательности.
	 */
	public final class Stream extends Reference {
		final boolean isSeparate;
		final ArrayList<Reference> registers = new ArrayList<Metadatas.Reference>();
		final ArrayList<Metadatas.Document> documents = new ArrayList<Metadatas.Document>();

		/**
		 * Token 5 is the separate flag. Registers are found by id only and documents by the 'O'
		 * letter and id, so both must be parsed before streams, as open does; an unknown id adds
		 * null to the list.
		 */
		Stream(final Token token) {
			super("Последовательность", token);
			final List<Token> tokens = token.getTokens();
			this.isSeparate = tokens.get(5).getBoolean();
			Iterator<Token> liter = token.getById("Registers").getChilds().iterator();
			while (liter.hasNext()) {
				final Reference reg = getType(liter.next().getInteger());
				registers.add(reg);
			}

			liter = token.getById("Documents").getChilds().iterator();
			while (liter.hasNext()) {
				final Document doc = (Document) getType(Metadatas.this.DOCUMENT, liter.next().getInteger());
				documents.add(doc);
			}
		}

		public List<Reference> getRegisters() {
			return Collections.<Reference>unmodifiableList(registers);
		}

		public List<Metadatas.Document> getDocuments() {
			return Collections.<Metadatas.Document>unmodifiableList(documents);
		}

		public boolean isSeparate() {
			return isSeparate;
		}

		@Override
		final char symbol() {
			return 0;
		}

		@Override
		<T> T fromInnerValue(final V7.ResultSet result) {
			return null;
		}

		@Override
		<T> T NullValue() {
			return null;
		}
	}

	/**
	 * Класс Subconto. Содержит свойства субконто счета.
	 */
	public final class Subconto extends Reference {
		final boolean isOnlyTurnover;
		final boolean isSum;
		final boolean isCurrencySum;
		final boolean isNumerical;
		final Metadatas.SubcontoKind subcontoKind;

		/**
		 * Token 10 names the subconto kind, which createObject finds or builds from 'SbKind';
		 * tokens 11 to 14 are the flags.
		 */
		Subconto(final Token token) {
			super("Субконто", token);
			final List<Token> tokens = token.getTokens();
			this.subcontoKind = (SubcontoKind) createObject(Metadatas.this.SUBCONTO_KIND, tokens.get(10).getInteger());
			this.isOnlyTurnover = tokens.get(11).getBoolean();
			this.isSum = tokens.get(12).getBoolean();
			this.isCurrencySum = tokens.get(13).getBoolean();
			this.isNumerical = tokens.get(14).getBoolean();
		}

		/**
		 * Признак только оборотов по субконто.
		 */
		public boolean isOnlyTurnover() {
			return isOnlyTurnover;
		}

		/**
		 * Признак суммового учета для субконто.
		 */
		public boolean isSum() {
			return isSum;
		}

		/**
		 * Признак валютного учета для субконто.
		 */
		public boolean isCurrencySum() {
			return isCurrencySum;
		}

		/**
		 * Признак количественного учета для субконто.
		 */
		public boolean isNumerical() {
			return isNumerical;
		}

		@Override
		final char symbol() {
			return 0;
		}

		@Override
		<T> T fromInnerValue(final V7.ResultSet result) {
			return null;
		}

		@Override
		<T> T NullValue() {
			return null;
		}
	}

	/**
	 * Класс Register. Cодержит методы и реквизиты метаданных регистра платформы 1С.
	 */
	public final class Register extends Reference {
		final boolean isReverse;
		final char reverse;
		final boolean isFastHandling;
		final boolean isDisableMigration;
		final ArrayList<Metadatas.Dimension> dimensions = new ArrayList<>();
		final ArrayList<Qualifier> figures = new ArrayList<>();
		final ArrayList<Qualifier> fields = new ArrayList<>();

		/**
		 * Tokens 4 to 7 are the flags; dimensions come from 'Props', resources from 'Figures' and
		 * other fields from 'Flds', each with a 'Регистр.Name.Field' locator.
		 */
		Register(final Token token) {
			super("Регистр", token);
			final List<Token> tokens = token.getTokens();
			this.isReverse = tokens.get(4).getBoolean();
			this.reverse = tokens.get(5).getChar();
			this.isFastHandling = tokens.get(6).getBoolean();
			this.isDisableMigration = tokens.get(7).getBoolean();
			Iterator<Token> liter = token.getById("Props").getChilds().iterator();
			while (liter.hasNext()) {
				dimensions.add(createDimension(locator, liter.next()));
			}
			liter = token.getById("Figures").getChilds().iterator();
			while (liter.hasNext()) {
				figures.add(createFigure(locator, liter.next()));
			}
			liter = token.getById("Flds").getChilds().iterator();
			while (liter.hasNext()) {
				fields.add(createFieled(locator, liter.next()));
			}
		}

		public List<Dimension> getDimensions() {
			return Collections.<Dimension>unmodifiableList(dimensions);
		}

		/**
		 * Case-insensitive name match; the first dimension found wins and null means none.
		 */
		public Dimension getDimension(final String name) {
			for (Dimension dim : dimensions) {
				if (dim.getName().equalsIgnoreCase(name))
					return dim;
			}
			return null;
		}

		public Qualifier getFigure(final String name) {
			for (Qualifier fig : figures) {
				if (fig.getName().equalsIgnoreCase(name))
					return fig;
			}
			return null;
		}

		public Qualifier getField(final String name) {
			for (Qualifier field : fields) {
				if (field.getName().equalsIgnoreCase(name))
					return field;
			}
			return null;
		}

		public List<Qualifier> getFigures() {
			return Collections.<Qualifier>unmodifiableList(figures);
		}

		public List<Qualifier> getFields() {
			return Collections.<Qualifier>unmodifiableList(fields);
		}

		public boolean isReverse() {
			return isReverse;
		}

		public char getReverse() {
			return reverse;
		}

		public boolean isFastHandling() {
			return isFastHandling;
		}

		public boolean isDisableMigration() {
			return isDisableMigration;
		}

		@Override
		final char symbol() {
			return 0;
		}

		@Override
		<T> T fromInnerValue(final V7.ResultSet result) {
			return null;
		}

		@Override
		<T> T NullValue() {
			return null;
		}
	}

	/**
	 * Константа <b>Metadatas.ALGORITHM</b> Хранит 'A' символ обозначающий тип
	 * элемента.
	 */
	final char ALGORITHM = 'A';
	/**
	 * Константа <b>Metadatas.CALENDAR</b> Хранит 'C' символ обозначающий тип
	 * элемента.
	 */
	final char CALENDAR = 'C';
	/**
	 * Константа <b>Metadatas.CATALOG</b> Хранит 'B' символ обозначающий тип
	 * элемента.
	 */
	final char CATALOG = 'B';
	/**
	 * Константа <b>Metadatas.DATE</b> Хранит 'D' символ обозначающий тип элемента.
	 */
	final char DATE = 'D';
	/**
	 * Константа <b>Metadatas.NUMERIC</b> Хранит 'N' символ обозначающий тип
	 * элемента.
	 */
	final char NUMERIC = 'N';
	/**
	 * Константа <b>Metadatas.UNDEFINE</b> Хранит 'U' символ обозначающий тип
	 * элемента.
	 */
	final char UNDEFINE = 'U';

	/**
	 * Константа <b>Metadatas.DOCUMENT</b> Хранит 'O' символ обозначающий тип
	 * элемента.
	 */
	final char DOCUMENT = 'O';
	/**
	 * Константа <b>Metadatas.ENUMERATION</b> Хранит 'E' символ обозначающий тип
	 * элемента.
	 */
	final char ENUMERATION = 'E';
	/**
	 * Константа <b>Metadatas.PLAN</b> Хранит 'T' символ обозначающий тип элемента.
	 */
	final char PLAN = 'T';
	/**
	 * Константа <b>Metadatas.PLANS</b> Хранит 'P' символ обозначающий тип элемента.
	 */
	final char PLANS = 'P';
	/**
	 * Константа <b>Metadatas.STRING</b> Хранит 'S' символ обозначающий тип
	 * элемента.
	 */
	final char STRING = 'S';
	/**
	 * Константа <b>Metadatas.SUBCONTO_KIND</b> Хранит 'K' символ обозначающий тип
	 * элемента.
	 */
	final char SUBCONTO_KIND = 'K';

	/**
	 * Widest subconto kind value in characters, raised by parseSubcontoKind; 0 before open runs or
	 * when no kinds exist.
	 */
	private int lenghtSubconto = 0;
	/**
	 * Accounting settings filled by parseBuh from the first 'Buh' child; they keep their defaults
	 * when that section has no children.
	 */
	int maxLengthAccountName;
	int maxLengthAccountCode;
	int maxSubconto;
	int lengthOperContent;
	int lengthOperSum;
	int precisionOper;
	int modeCalculatingOperSum;
	boolean isChoiceModeCalculatingOperSum;
	boolean isOnlyAnaliticalByNumericalAccounting;
	Plan mainPlan;
	Catalog currencyCatalog;
	Property currencyCourse;
	Property currencyFactor;
	Reference separatingAccouting;

	/**
	 * Account fields from the 'AccParams' section, in token order.
	 */
	ArrayList<AccountProperty> accountsPropertys = new ArrayList<Metadatas.AccountProperty>();
	/**
	 * Entry fields of the plan of accounts; the hard and operation lists below are filled from
	 * separate 'Buh' sections.
	 */
	final ArrayList<EntryProperty> entryPropertys = new ArrayList<Metadatas.EntryProperty>();
	final ArrayList<EntryProperty> entryHardPropertys = new ArrayList<Metadatas.EntryProperty>();
	final ArrayList<EntryProperty> operPropertys = new ArrayList<Metadatas.EntryProperty>();

	/**
	 * Selection columns from the 'DocSelRefObj' section, in token order.
	 */
	ArrayList<GrafSelect> grafSelects = new ArrayList<Metadatas.GrafSelect>();

	public final class GrafSelect extends Reference {
		final Reference type;
		final boolean isSelectEmpty;
		final ArrayList<Reference> refers = new ArrayList<Metadatas.Reference>();

		/**
		 * Token 4 is the select-empty flag, tokens 5 and 6 the value type letter and id, and each
		 * child of token 7 names a referenced object by id in its first token.
		 */
		GrafSelect(final Token token) {
			super("ГрафаОтбора", token);
			final List<Token> tokens = token.getTokens();
			this.isSelectEmpty = tokens.get(4).getBoolean();
			// The type is looked up, not built, so a kind not yet registered gives null; a zero
			// letter with id 0 makes getType throw ExceptionAPI.
			this.type = Metadatas.this.getType(tokens.get(5).getChar(), tokens.get(6).getInteger());
			final List<Token> tRefs = tokens.get(7).getChilds();
			Iterator<Token> iter = tRefs.iterator();
			while (iter.hasNext()) {
				final Token tRef = iter.next();
				refers.add(Metadatas.this.getType(tRef.getTokens().get(0).getInteger()));
			}
		}

		final char symbol() {
			return 0;
		}

		public Reference getType() {
			return type;
		}

		public boolean isSelectEmpty() {
			return isSelectEmpty;
		}

		public List<Reference> getRefers() {
			return Collections.unmodifiableList(refers);
		}

		@Override
		<T> T fromInnerValue(V7.ResultSet result) {
			return null;
		}

		@Override
		<T> T NullValue() {
			return null;
		}
	}

	public List<GrafSelect> getGrafSelects() {
		return Collections.<GrafSelect>unmodifiableList(grafSelects);
	}

	public Catalog getCurrencyCatalog() {
		return currencyCatalog;
	}

	public Property getCurrencyCourse() {
		return currencyCourse;
	}

	public Property getCurrencyFactor() {
		return currencyFactor;
	}

	public List<AccountProperty> getAccountsPropertys() {
		return Collections.<AccountProperty>unmodifiableList(accountsPropertys);
	}

	public List<EntryProperty> getEntryPropertys() {
		return Collections.unmodifiableList(entryPropertys);
	}

	public List<EntryProperty> getHardPropertys() {
		return Collections.unmodifiableList(entryHardPropertys);
	}

	/**
	 * Case-insensitive name lookup over the entry fields only; the hard entry fields are not
	 * searched.
	 */
	public EntryProperty getEntryProperty(final String name) {
		for (EntryProperty property : getEntryPropertys()) {
			if (property.name.equalsIgnoreCase(name))
				return property;
		}
		return null;
	}

	public List<EntryProperty> getOperPropertys() {
		return Collections.<EntryProperty>unmodifiableList(operPropertys);
	}

	public EntryProperty getOperProperty(final String name) {
		for (EntryProperty property : getOperPropertys()) {
			if (property.name.equalsIgnoreCase(name))
				return property;
		}
		return null;

	}

	/**
	 * Maps locator-style names, with or without a field suffix, to the class of objects found
	 * under that name.
	 */
	final static HashMap<String, Class<?>> MAPTYPES = new HashMap<String, Class<?>>();
	static {
		MAPTYPES.put("Перечисление", Metadatas.Enumeration.class);
		MAPTYPES.put("Перечисление.Реквизит", Metadatas.Reference.class);

		MAPTYPES.put("Справочник", Metadatas.Catalog.class);
		MAPTYPES.put("Справочник.Реквизит", Metadatas.Property.class);

		MAPTYPES.put("Документ", Metadatas.Document.class);
		MAPTYPES.put("Документ.РеквизитШапки", Metadatas.Qualifier.class);
		MAPTYPES.put("Документ.РеквизитТабличнойЧасти", Metadatas.TableProperty.class);

		MAPTYPES.put("ОбщийРеквизит", Metadatas.Qualifier.class);

		MAPTYPES.put("Регистр", Metadatas.Register.class);
		MAPTYPES.put("Регистр.Измерение", Metadatas.Dimension.class);
		MAPTYPES.put("Регистр.Ресурс", Metadatas.Qualifier.class);
		MAPTYPES.put("Регистр.Реквизит", Metadatas.Qualifier.class);

		MAPTYPES.put("Последовательность", Metadatas.Stream.class);
		MAPTYPES.put("ПланСчетов", Metadatas.Plan.class);
		MAPTYPES.put("ВидСубконто", Metadatas.SubcontoKind.class);
		MAPTYPES.put("Субконто", Metadatas.Subconto.class);
	}

	/**
	 * Find-or-create: reuses a registered object with the id from token 0, otherwise builds one,
	 * which registers itself. The id-only lookup is cast to the expected class, so the id must not
	 * belong to an object of another kind; the other helpers below follow the same pattern.
	 */
	private Property createProperty(final String locator, final Token token) {
		Property property = (Property) getType(token.getTokens().get(0).getInteger());
		if (property == null)
			property = new Property(locator, token);
		return property;
	}

	private CommonProperty createCommonProperty(final Token token) {
		CommonProperty property = (CommonProperty) getType(token.getTokens().get(0).getInteger());
		if (property == null)
			property = new CommonProperty(token);
		return property;
	}

	private Figure createFigure(final String locator, final Token token) {
		Figure property = (Figure) getType(token.getTokens().get(0).getInteger());
		if (property == null)
			property = new Figure(locator, token);
		return property;
	}

	private Field createFieled(final String locator, final Token token) {
		Field property = (Field) getType(token.getTokens().get(0).getInteger());
		if (property == null)
			property = new Field(locator, token);
		return property;
	}

	private HeadProperty createHeadProperty(final String locator, final Token token) {
		HeadProperty property = (HeadProperty) getType(token.getTokens().get(0).getInteger());
		if (property == null)
			property = new HeadProperty(locator, token);
		return property;
	}

	private Dimension createDimension(final String locator, final Token token) {
		Dimension property = (Dimension) getType(token.getTokens().get(0).getInteger());
		if (property == null)
			property = new Dimension(locator, token);
		return property;
	}

	private EntryProperty createEntryProperty(final Token token) {
		EntryProperty property = (EntryProperty) getType(token.getTokens().get(0).getInteger());
		if (property == null)
			property = new EntryProperty(token);
		return property;
	}

	private Constanta createConstanta(final Token token) {
		Constanta property = (Constanta) getType(token.getTokens().get(0).getInteger());
		if (property == null)
			property = new Constanta(token);
		return property;
	}

	private AccountProperty createAccountProperty(final Token token) {
		AccountProperty property = (AccountProperty) getType(token.getTokens().get(0).getInteger());
		if (property == null)
			property = new AccountProperty(token);
		return property;
	}

	private Calendar createCalendar(final Token token) {
		Calendar property = (Calendar) getType(token.getTokens().get(0).getInteger());
		if (property == null)
			property = new Calendar(token);
		return property;
	}

	private GrafSelect createGrafSelect(final Token token) {
		GrafSelect property = (GrafSelect) getType(token.getTokens().get(0).getInteger());
		if (property == null)
			property = new GrafSelect(token);
		return property;
	}

	private GroupAlgorithms createGroup(final Token token) {
		GroupAlgorithms property = (GroupAlgorithms) getType(token.getTokens().get(0).getInteger());
		if (property == null)
			property = new GroupAlgorithms(token);
		return property;
	}

	private Algorithm createAlgorithm(final Token token) {
		Algorithm property = (Algorithm) getType(token.getTokens().get(0).getInteger());
		if (property == null)
			property = new Algorithm(token);
		return property;
	}

	private AccountValue createAccount(final Token token, final Plan plan) {
		AccountValue property = (AccountValue) getType(token.getTokens().get(0).getInteger());
		if (property == null)
			property = new AccountValue(token, plan);
		return property;
	}

	private SubcontoKind createSubcontoKind(final Token token) {
		SubcontoKind property = (SubcontoKind) getType(token.getTokens().get(0).getInteger());
		if (property == null)
			property = new SubcontoKind(token);
		return property;
	}

	private Plan createPlan(final Token token) {
		// Plans, catalogs, documents and enumerations are looked up by type letter as well as id,
		// so only an object of that kind matches.
		Plan property = (Plan) getType(PLAN, token.getTokens().get(0).getInteger());
		if (property == null)
			property = new Plan(token);
		return property;
	}

	private Stream createStream(final Token token) {
		Stream property = (Stream) getType(token.getTokens().get(0).getInteger());
		if (property == null)
			property = new Stream(token);
		return property;
	}

	private Register createRegisters(final Token token) {
		Register property = (Register) getType(token.getTokens().get(0).getInteger());
		if (property == null)
			property = new Register(token);
		return property;
	}

	private Catalog createCatalog(final Token token) {
		Catalog property = (Catalog) getType(CATALOG, token.getTokens().get(0).getInteger());
		if (property == null)
			property = new Catalog(token);
		return property;
	}

	private Document createDocument(final Token token) {
		Document property = (Document) getType(DOCUMENT, token.getTokens().get(0).getInteger());
		if (property == null)
			property = new Document(token);
		return property;
	}

	private TableProperty createTableProperty(final String locator, final Token token) {
		TableProperty property = (TableProperty) getType(token.getTokens().get(0).getInteger());
		if (property == null)
			property = new TableProperty(locator, token);
		return property;
	}

	private Enumeration createEnumeration(final Token token) {
		Enumeration property = (Enumeration) getType(ENUMERATION, token.getTokens().get(0).getInteger());
		if (property == null)
			property = new Enumeration(token);
		return property;
	}

	private EnumerationValue createEnumerationValue(final String locator, final Token token) {
		EnumerationValue property = (EnumerationValue) getType(token.getTokens().get(0).getInteger());
		if (property == null)
			property = new EnumerationValue(locator, token);
		return property;
	}

	/**
	 * Returns the registered object for the letter and id, or builds it from the root section for
	 * that letter, keyed by the id as text. The new object registers itself, so a later create
	 * call for the same token reuses it. root must already be set by open, and letters other than
	 * B, E, O, T, K and A with no registered object raise ExceptionAPI.
	 */
	@SuppressWarnings("unchecked")
	private <T extends Reference> T createObject(final char type1c, final int id) {
		final Reference type = getType(type1c, id);
		if (type != null)
			return (T) type;
		Reference object;
		if (type1c == CATALOG) {
			final Token token = root.getById("SbCnts");
			object = new Catalog(token.getById(String.valueOf(id)));
		} else if (type1c == ENUMERATION) {
			final Token token = root.getById("EnumList");
			object = new Enumeration(token.getById(String.valueOf(id)));
		} else if (type1c == DOCUMENT) {
			final Token token = root.getById("Documents");
			object = new Document(token.getById(String.valueOf(id)));
		} else if (type1c == PLAN) {
			final Token token = root.getById("Plans");
			object = new Plan(token.getById(String.valueOf(id)));
		} else if (type1c == SUBCONTO_KIND) {
			final Token token = root.getById("SbKind");
			object = new SubcontoKind(token.getById(String.valueOf(id)));
		} else if (type1c == ALGORITHM) {
			final Token token = root.getById("Algorithms");
			object = new Algorithm(token.getById(String.valueOf(id)));
		} else
			throw new ExceptionAPI("Неизвестный тип метаданных '" + type1c + "'");
		return (T) object;
	}

	/**
	 * Registry of each metadata object except Subconto, in construction order; the getType methods
	 * scan it linearly and return the first match.
	 */
	ArrayList<Reference> types = new ArrayList<Reference>();

	public Plan getMainPlan() {
		return mainPlan;
	}

	/**
	 * Tokenized main metadata stream set by open; createObject and the Algorithm and
	 * GroupAlgorithms constructors read sections from it.
	 */
	Token root;

	/**
	 * Runs after catalogs and plans are parsed, since the currency catalog, its course and factor
	 * fields and the main plan are found by id among registered objects.
	 */
	private void parseBuh() {
		final Token buh = root.getById("Buh");
		List<Token> tokens = buh.getChilds();
		// Settings are read only when 'Buh' has children; otherwise the fields keep their defaults
		// and the three entry field lists stay empty.
		if (tokens.size() > 0) {
			// Параметры первой формы
			List<Token> tPatarms = tokens.get(0).getTokens();
			maxLengthAccountName = tPatarms.get(7).getInteger();// Макс.длина наименования счета
			maxLengthAccountCode = tPatarms.get(8).getInteger();// Макс.длина кода счета
			maxSubconto = tPatarms.get(9).getInteger();// Макс.количество субконто
			lengthOperContent = tPatarms.get(10).getInteger();// Длина содержания операции
			lengthOperSum = tPatarms.get(11).getInteger();// Длина суммы операции
			precisionOper = tPatarms.get(12).getInteger();// Точность суммы операции
			currencyCatalog = (Catalog) getType(tPatarms.get(23).getInteger());// Справочник валют
			currencyCourse = (Property) getType(tPatarms.get(24).getInteger());// Реквизит курса валюты
			modeCalculatingOperSum = tPatarms.get(28).getInteger();// Режим расчета суммы операции
			currencyFactor = (Property) getType(tPatarms.get(39).getInteger());// Реквизит кратности валюты
			isChoiceModeCalculatingOperSum = tPatarms.get(41).getBoolean();// Выбор режима расчета суммы операции
			isOnlyAnaliticalByNumericalAccounting = tPatarms.get(45).getBoolean();// Количественный учет только по
																					// аналитическим счетам
			separatingAccouting = getType(tPatarms.get(46).getInteger());// Разделитель количественного учета
			// Looked up with the 'T' letter so that only a plan matches this id.
			mainPlan = (Plan) getType(PLAN, tPatarms.get(47).getInteger());// Главный план счетов
			{// Жесткие реквизиты проводки
				Token props = buh.getById("ProvHardFldDef");
				Iterator<Token> iter = props.getChilds().iterator();
				while (iter.hasNext()) {
					entryHardPropertys.add(createEntryProperty(iter.next()));
				}
			}
			{// Реквизиты проводки плана счетов
				Token props = buh.getById("ProvParams");
				Iterator<Token> iter = props.getChilds().iterator();
				while (iter.hasNext()) {
					entryPropertys.add(createEntryProperty(iter.next()));
				}
			}
			{// Реквизиты операции плана счетов
				Token props = buh.getById("OperParams");
				Iterator<Token> iter = props.getChilds().iterator();
				while (iter.hasNext()) {
					operPropertys.add(createEntryProperty(iter.next()));
				}
			}
		}
	}

	public int getMaxLengthAccountName() {
		return maxLengthAccountName;
	}

	public int getMaxLengthAccountCode() {
		return maxLengthAccountCode;
	}

	public int getMaxSubconto() {
		return maxSubconto;
	}

	public int getLenghtSubconto() {
		return lenghtSubconto;
	}

	public int getLengthOperContent() {
		return lengthOperContent;
	}

	public int getLengthOperSum() {
		return lengthOperSum;
	}

	public int getPrecisionOper() {
		return precisionOper;
	}

	public int getModeCalculatingOperSum() {
		return modeCalculatingOperSum;
	}

	public boolean isChoiceModeCalculatingOperSum() {
		return isChoiceModeCalculatingOperSum;
	}

	public boolean isOnlyAnaliticalByNumericalAccounting() {
		return isOnlyAnaliticalByNumericalAccounting;
	}

	public Reference getSeparatingAccouting() {
		return separatingAccouting;
	}

	/**
	 * Класс AccountValue. Cодержит методы и реквизиты метаданных счета плана счетов
	 * платформы 1С.
	 */
	public final class AccountValue extends Reference {
		final Plan plan;
		final String code;
		final boolean isCurrency;
		final boolean isNumerical;
		final boolean isOutBalance;
		final boolean isSubAccounts;
		final int activity;

		private final ArrayList<Metadatas.Subconto> subcontos = new ArrayList<Metadatas.Subconto>();

		public List<Subconto> getSubcontos() {
			return Collections.<Subconto>unmodifiableList(subcontos);
		}

		/**
		 * Locator is 'Счет.Name'; token 4 is the account code and tokens 5 to 9 the flags and
		 * activity.
		 */
		AccountValue(final Token token, final Plan plan) {
			super("Счет", token);
			final List<Token> tokens = token.getTokens();
			this.code = tokens.get(4).getString();
			this.isCurrency = tokens.get(5).getBoolean();
			this.isNumerical = tokens.get(6).getBoolean();
			this.isOutBalance = tokens.get(7).getBoolean();
			this.isSubAccounts = tokens.get(8).getBoolean();
			this.activity = tokens.get(9).getInteger();
			this.plan = plan;
			// Each child of 'AccSbCnts' becomes a new Subconto; these stay out of the registry and
			// are reached only through getSubcontos.
			final Token tSubcontos = token.getById("AccSbCnts");
			Iterator<Token> iter = tSubcontos.getChilds().iterator();
			while (iter.hasNext()) {
				subcontos.add(new Subconto(iter.next()));
			}
		}

		/**
		 * Признак валютного учета.
		 */
		public boolean isCurrency() {
			return isCurrency;
		}

		/**
		 * Признак количественного учета.
		 */
		public boolean isNumerical() {
			return isNumerical;
		}

		/**
		 * Признак внебалансового счета.
		 */
		public boolean isOutBalance() {
			return isOutBalance;
		}

		/**
		 * Признак наличия субсчетов.
		 */
		public boolean isSubAccounts() {
			return isSubAccounts;
		}

		/**
		 * Признак активности счета.
		 */
		public int getActivity() {
			return activity;
		}

		/**
		 * Код счета.
		 */
		public String getCode() {
			return code;
		}

		/**
		 * Возвращает код счета.
		 */
		@Override
		public String toString() {
			return getCode();
		}

		@Override
		final char symbol() {
			return 0;
		}

		@Override
		<T> T fromInnerValue(V7.ResultSet result) {
			return null;
		}

		@Override
		<T> T NullValue() {
			return null;
		}
	}

	/**
	 * Lists plans through selectTypes and matches the name case-insensitively; the base plan,
	 * whose locator has one part, is not among them.
	 */
	public Plan getPlanAccount(final String name) {
		final List<Plan> sample = selectTypes("ПланСчетов.*");
		for (Plan value : sample) {
			if (value.getName().equalsIgnoreCase(name))
				return value;
		}
		return null;
	}

	public CommonProperty getCommonProperty(final String name) {
		final List<CommonProperty> sample = selectTypes("ОбщийРеквизит.*");
		for (CommonProperty value : sample) {
			if (value.getName().equalsIgnoreCase(name))
				return value;
		}
		return null;
	}

	public Enumeration getEnumeration(final String name) {
		final List<Enumeration> sample = selectTypes("Перечисление.*");
		for (Enumeration value : sample) {
			if (value.getName().equalsIgnoreCase(name))
				return value;
		}
		return null;

	}

	public Catalog getCatalog(final String name) {
		final List<Catalog> sample = selectTypes("Справочник.*");
		for (Catalog value : sample) {
			if (value.getName().equalsIgnoreCase(name))
				return value;
		}
		return null;
	}

	public Document getDocument(final String name) {
		final List<Document> sample = selectTypes("Документ.*");
		for (Document value : sample) {
			if (value.getName().equalsIgnoreCase(name))
				return value;
		}
		return null;
	}

	public Register getRegister(final String name) {
		final List<Register> sample = selectTypes("Регистр.*");
		for (Register value : sample) {
			if (value.getName().equalsIgnoreCase(name))
				return value;
		}
		return null;
	}

	/**
	 * Compares the pattern with each registered locator part by part, case-insensitively; a '*'
	 * part matches any single part and the part counts must be equal. 'Справочник.*' matches
	 * 'Справочник.Name' but not the field locator 'Справочник.Name.Field'.
	 */
	public <T extends Reference> List<T> selectTypes(final String typeName) {
		final ArrayList<Reference> result = new ArrayList<Reference>();
		final String[] parts = typeName.toUpperCase().split("\\.");
		for (final Reference type : types) {
			// Base instances built with a null locator are skipped.
			if (type.locator == null)
				continue;
			final String[] match = type.locator.toUpperCase().split("\\.");
			if (parts.length != match.length)
				continue;
			boolean equal = true;
			for (int index = 0; index < parts.length; index++) {
				// "*" совпадает с любой частью имени
				if (!parts[index].equals(match[index]) && !parts[index].equals("*")) {
					equal = false;
					break;
				}
			}
			if (equal)
				result.add(type);
		}
		// The element type is an unchecked cast, so the pattern must select only objects of the
		// type the caller expects.
		return (List<T>) Collections.unmodifiableList(result);
	}

	<T extends Reference> T getType(final int id) {
		// Id 0 returns null here, because base instances of several kinds share it; any other id
		// returns the first registered object with that id, whatever its kind.
		if (id == 0)
			return null;
		for (final Metadatas.Reference ref : types) {
			if (ref.getId() == id)
				return (T) ref;
		}
		return null;
	}

	/**
	 * Matches id and symbol together, so with id 0 it returns the base instance of that kind;
	 * symbol 0 with id 0 throws ExceptionAPI.
	 */
	@SuppressWarnings("unchecked")
	<T extends Reference> T getType(final char symbol, final int id) {
		if (symbol == 0 && id == 0)
			throw new ExceptionAPI(
					"Упс... - задан нулевой идентификатор объекта и не задан символ типа.");
		for (Reference ref : types) {
			if (ref.getId() == id && ref.symbol() == symbol)
				return (T) ref;
		}
		return null;
	}

	/**
	 * Returns false when the compound file cannot be read, leaving root unset; otherwise the
	 * '/Metadata/Main MetaData Stream' node is tokenized, the sections are parsed and true is
	 * returned.
	 */
	public boolean open(final String fileName) {
		final Compound compound = new Compound();
		if (compound.read(new File(fileName))) {
			final String stream = compound.getNode("/Metadata/Main MetaData Stream").getStream();
			root = Token.getInstance(stream.toCharArray());
			{
				// Order is required: catalogs come first because subconto kinds and parseBuh look
				// up catalog fields by id, subconto kinds precede plans so account subcontos reuse
				// them, registers and documents precede streams, and plans precede parseBuh, which
				// finds the main plan.
				parseCatalog();
				parseEnumeration();
				parseDocument();
				parseCommonProperty();
				parseSubcontoKind();
				parsePlan();
				parseRegisters();
				parseStreams();
				parseAccountPropertys();
				parseBuh();
				parseCalendars();
				parseAlgorithms();
				parseGroupAlgorithms();
				parseConstantas();
				parseGrafSelects();
			}
			return true;
		}
		return false;
	}

	private void parseGrafSelects() {
		Iterator<Token> iter = root.getById("DocSelRefObj").getChilds().iterator();
		while (iter.hasNext()) {
			grafSelects.add(createGrafSelect(iter.next()));
		}
	}

	private void parseGroupAlgorithms() {
		Iterator<Token> iter = root.getById("Groups").getChilds().iterator();
		while (iter.hasNext()) {
			createGroup(iter.next());
		}
	}

	private void parseAlgorithms() {
		Iterator<Token> iter = root.getById("Algorithms").getChilds().iterator();
		while (iter.hasNext()) {
			createAlgorithm(iter.next());
		}
	}

	private void parseConstantas() {
		Iterator<Token> iter = root.getById("Consts").getChilds().iterator();
		while (iter.hasNext()) {
			createConstanta(iter.next());
		}
	}

	private void parseCalendars() {
		Iterator<Token> iter = root.getById("Calendars").getChilds().iterator();
		while (iter.hasNext()) {
			Token token = iter.next();
			// An entry whose first token is 'HolidaysDef' is skipped and no Calendar is built for
			// it.
			if (token.getTokens().get(0).getString().equalsIgnoreCase("HolidaysDef"))
				continue;
			createCalendar(token);
		}
	}

	private void parseAccountPropertys() {
		Iterator<Token> iter = root.getById("AccParams").getChilds().iterator();
		while (iter.hasNext()) {
			accountsPropertys.add(createAccountProperty(iter.next()));
		}
	}

	private void parseSubcontoKind() {
		Iterator<Token> iter = root.getById("SbKind").getChilds().iterator();
		while (iter.hasNext()) {
			// Kinds are registered here, before parsePlan, so Subconto objects built for accounts
			// find them instead of building them.
			SubcontoKind property = createSubcontoKind(iter.next());
			int len = 0;
			// Width per kind: the declared length for Row and Numeric, 23 for Undefine, 13 for the
			// id-0 reference kind, and 9 for every other type, Date included. The primitive types
			// have id 0 too, so they are told apart first. For example, a String(25) kind, a catalog
			// kind and an Undefine kind give a maximum of 25.
			if (property.type instanceof Metadatas.Row || property.type instanceof Metadatas.Numeric)
				len = property.length;
			else if (property.type instanceof Metadatas.Undefine)
				len = 23;
			else if (property.type.getId() == 0 && !(property.type instanceof Metadatas.Date))
				len = 13;
			else
				len = 9;
			// Keeps the running maximum, so after the loop lenghtSubconto is the widest kind.
			if (lenghtSubconto < len)
				lenghtSubconto = len;
		}
	}

	private void parsePlan() {
		Iterator<Token> iter = root.getById("Plans").getChilds().iterator();
		while (iter.hasNext()) {
			createPlan(iter.next());
		}
	}

	private void parseStreams() {
		Iterator<Token> iter = root.getById("Document Streams").getChilds().iterator();
		while (iter.hasNext()) {
			createStream(iter.next());
		}
	}

	private void parseRegisters() {
		Iterator<Token> iter = root.getById("Registers").getChilds().iterator();
		while (iter.hasNext()) {
			createRegisters(iter.next());
		}
	}

	private void parseCatalog() {
		Iterator<Token> iter = root.getById("SbCnts").getChilds().iterator();
		while (iter.hasNext()) {
			createCatalog(iter.next());
		}
	}

	private void parseEnumeration() {
		Iterator<Token> iter = root.getById("EnumList").getChilds().iterator();
		while (iter.hasNext()) {
			createEnumeration(iter.next());
		}
	}

	private void parseDocument() {
		Iterator<Token> iter = root.getById("Documents").getChilds().iterator();
		while (iter.hasNext()) {
			createDocument(iter.next());
		}
	}

	private void parseCommonProperty() {
		// Common fields come from the 'GenJrnlFldDef' section and are reached afterwards through
		// getCommonProperty.
		Iterator<Token> iter = root.getById("GenJrnlFldDef").getChilds().iterator();
		while (iter.hasNext()) {
			createCommonProperty(iter.next());
		}
	}

}
