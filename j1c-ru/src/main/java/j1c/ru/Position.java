package j1c.ru;

import java.util.Calendar;
import java.util.Date;

/*
 * Позиция - идентификатор объекта вместе с его датой и временем внутри дня.
 * Строковое представление позиции имеет длину 23 символа:
 * 		ГГГГММДДССССССXXXXXXYYY
 * где	ГГГГ - четырехзначное значение года, ММ двухзначное - месяца, ДД двухзначное - дня
 * 		СССССС - количество секунд с начала дня, умноженное на 10000, в 36-ричном формате
 * 		XXXXXX - идентификатор в 36-ричном формате, который смещается на заданное значение
 * 		YYY - суффикс идентификатора
 * Позиции сравниваются по строковому представлению без учета регистра.
 */
public
class			Position
{
private final Date date;
public Date		getDate	() { return date; }
private final String id;
//

public static final int CURRENT = 0;		/*значение текущей позиции*/
public static final int PRECEDING = -1;		/*значение, уменьшающее предыдущую позицию*/
public static final int NEXT = 1;			/*значение, увеличивающее след позицию*/

/**
 * The six-character prefix is read as a base-36 number, shifted, and written back right-aligned,
 * uppercase, with the three-character suffix unchanged. For example, prefix "     A" (10) with
 * shift 1 becomes "     B".
 */
private
String			shift 			(String id, int shift)
{
	var	prefix	= id.substring(0,6).toUpperCase();					/*префикс длиной 6 символов*/
	var	suffix	= id.substring(6).toUpperCase();					/*суфикс длиной 3 символа*/
	return	String.format("%1$6S%2$3S", Integer.toString(Integer.valueOf(prefix.trim(), 36) + shift, 36), suffix);
}

public
				Position		(String date_time_iddoc)
{
	if (date_time_iddoc.length() != 23)
		throw new NumberFormatException("Позиция должна быть длиной в 23 символа");
	//
	int year		= Integer.valueOf(date_time_iddoc.substring(0,4));
	int month		= Integer.valueOf(date_time_iddoc.substring(4,6));
	int day			= Integer.valueOf(date_time_iddoc.substring(6,8));
	// The six base-36 characters hold seconds times 10000, so dividing by 10000 drops the
	// sub-second part.
	int sec_from_day= Integer.valueOf(date_time_iddoc.substring(8,14).trim(),36) / 10000;
	// For example, 3725 seconds splits into 1 hour, 2 minutes and 5 seconds.
	int hour		= sec_from_day / 60 / 60;
	int minute		= (sec_from_day - hour * 60 * 60) / 60;
	int second		= sec_from_day - hour * 60 * 60 - minute * 60;
	//
	var cal = Calendar.getInstance();
	// Calendar months start at zero. Milliseconds are cleared, so equal strings give equal dates.
	cal.clear();
	cal.set(year, month - 1, day, hour, minute, second);
	date	= cal.getTime();
	id		= date_time_iddoc.substring(14).toUpperCase();
}

public
				Position		(String id, Date date, int shift)
{
	this.id		= shift(id, shift);
	this.date	= date;
}

public
				Position		(String id, Date date, int seconds, int shift)
{
	// Only 0 to 86399 seconds fall within one day.
	if (seconds >= 60 * 60 * 24)
		throw new j1c.ru.ExceptionAPI("Недопустимое значение количества секунд с начала дня");
	//
	this.id		= shift(id, shift);
	Calendar cal= Calendar.getInstance();
	cal.setTime(date);
	// Clearing the time first also sets milliseconds to zero, so only the given seconds remain.
	toStartDay(cal);
	int hour		= seconds / 60 / 60;
	int minute		= (seconds - hour * 60 * 60) / 60;
	int second		= seconds - hour * 60 * 60 - minute * 60;
	cal.set(Calendar.HOUR_OF_DAY, hour);
	cal.set(Calendar.MINUTE, minute);
	cal.set(Calendar.SECOND, second);
	this.date		= cal.getTime();
}

public	<T extends V7.DocumentReference>
				Position		(T ref,	int shift)
{
	id	= shift(ref.getId(), shift);
	date= ref.getDate();
}

public	<T extends V7.DocumentObject>
				Position		(T obj,	int shift)
{
	id	= shift(obj.getRef().getId(), shift);
	date= obj.getDate();
}

public
				Position		(Position pos, int shift)
{
	id	= shift(pos.id, shift);
	date= pos.date;
}

/**
 * Возвращает время в секундах с начала дня 
 */
public
int				getSeconds		()
{
	var cal = Calendar.getInstance();
	cal.setTime(date);
	return cal.get(Calendar.HOUR_OF_DAY)*60*60
			+  cal.get(Calendar.MINUTE)*60
			+  cal.get(Calendar.SECOND); 
}
/**
 * Возвращает первую секунду в дне 
 */
public
Date			getBeginningDay	()
{
	var	cal = Calendar.getInstance();
	cal.setTime(date);
	toStartDay(cal);
	return cal.getTime(); 
}

private
void			toStartDay		(Calendar cal)
{
	cal.set(Calendar.HOUR_OF_DAY, 0);
	cal.set(Calendar.MINUTE, 0);
	cal.set(Calendar.SECOND, 0);
	cal.set(Calendar.MILLISECOND, 0);
}

@Override
public
boolean		equals	(Object obj)
{
	if(this == obj)	/*тождество объекта*/
		return true;
	if(obj instanceof Position && toString().equalsIgnoreCase(obj.toString()))
		return true;
	//
	return false;
}

@Override
public
int			hashCode()
{
	// The same text as equals compares, so equal positions hash alike.
	return toString().toUpperCase().hashCode();
}

public
boolean			before			(Position pos)
{
	// Ordering by string works because the fields have fixed widths. Leading spaces sort before
	// digits, and digits before letters, so base-36 values of different lengths keep their numeric
	// order.
	if (toString().compareToIgnoreCase(pos.toString()) < 0)
		return true;
	return false;
}

public
boolean			after			(Position pos)
{
	if (toString().compareToIgnoreCase(pos.toString()) > 0)
		return true;
	return false;
}

@Override
public
String		toString()
{
	// The largest value, 86399*10000 = 863990000, is below 36^6 = 2176782336, so six base-36
	// digits always suffice. It also fits in an int.
	return String.format("%1$tY%1$tm%1$td%2$6S%3$9S", date, Integer.toString(getSeconds() * 10000, 36), id);
}
} //</Position>
