/*
 * Holds three package-visible int fields, zero until set, with no methods.
 */
package b;

public final class d
{
	int first;
	int second;
	int third;

}
