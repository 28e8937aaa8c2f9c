package b;

// объект интерфейса пользователя
public final class UiObject
{
	/**
	 * Text shown as the object's label.
	 */
	String label;		// строка метки
	boolean enabled;
	
	int x,y,w,h;
	/**
	 * Range and step limits for the object's value.
	 */
	int min,max,step,limit;

}
